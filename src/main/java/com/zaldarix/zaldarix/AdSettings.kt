package com.zaldarix.zaldarix

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import org.json.JSONObject

// Настройки приложения в SharedPreferences и конфигурация рекламы картинки.

class AdSettings private constructor(context: Context) : ContextWrapper(context) {

    // Конструктор приватный: экземпляр создаётся только через фабрику синглтона.
    companion object : LazyValue<AdSettings, Context>({AdSettings(it)}) {
        @JvmField
        var settingsChanged = false
        var isInitialized = false
    }

    // SharedPreferences, в котором хранятся настройки
    private val prefs: SharedPreferences = getSharedPreferences(null as String?, Context.MODE_PRIVATE)

    inner class IntPref(private val key: String, private val defaultValue: Int) {
        var value: Int
            get() = prefs.getInt(key, defaultValue)
            set(value) = prefs.edit().putInt(key, value).apply()
    }

    inner class FloatPref(private val key: String, private val defaultValue: Float) {
        var value: Float
            get() = prefs.getFloat(key, defaultValue)
            set(value) = prefs.edit().putFloat(key, value).apply()

        /**
         * reset writes the default back into the preferences instead of removing the key.
         */
        fun reset() {
            value = defaultValue
        }
    }

    inner class BooleanPref(private val key: String, private val defaultValue: Boolean) {
        var value: Boolean
            get() = prefs.getBoolean(key, defaultValue)
            set(value) = prefs.edit().putBoolean(key, value).apply()
    }

    inner class StringPref(private val key: String, private val defaultValue: String) {
        var value: String
            get() = prefs.getString(key, defaultValue)!!
            set(value) = prefs.edit().putString(key, value).apply()
    }

    // Сохраненный индекс фона (0 = по умолчанию)
    val bgnIndex = IntPref("bgnInd", 0)
    val doubleTapOpensSettings = BooleanPref("showthis", true)
    // Включен ли звук
    val sound = BooleanPref("sound", false)
    // Вращение (по умолчанию = 1.1f)
    val rotation = FloatPref("rotation", 1.1f)
    val touch = BooleanPref("touch", true)
    val jets = BooleanPref("jets", true)
    // Координаты для ландшафтной ориентации
    val landX = FloatPref("landX", 0.5f)
    val landY = FloatPref("landY", 0.5f)
    // Координаты для портретной ориентации
    val portX = FloatPref("portX", 0.5f)
    val portY = FloatPref("portY", 0.5f)
    // Размеры для портретной/ландшафтной ориентации
    val portSize = FloatPref("portSize", 0.23f)
    val landSize = FloatPref("landSize", 0.17f)
    // Возвращать ли statePromo для уже известной картинки
    val cift = BooleanPref("cift", false)

    // Показывать ли персонализированные объявления
    val personalize = IntPref("personalize", 0)
    val stateUnknown = 0
    val statePersonalized = 1
    val stateNonPersonalized = 2

    // Является ли пользователь гражданином ЕЭЗ
    val eeaCitizen = IntPref("eeaCitizen", 0)
    val initialStatus = 0
    val statePending = 1
    val stateDone = 2
    // Строка статистики; при ошибке разбора = пробел
    private val directives = StringPref("directives", " ")
    // Первая установка приложения или нет
    val firstTimeInstall = BooleanPref("firstTimeInstall", true)
    // Состояния, возвращаемые resolveState()
    val stateRating = 1
    val statePromo = 2
    val stateExit = 3

    // Была ли нажата ссылка «Оцените нас»
    val rateUsClicked = BooleanPref("rateUsClicked", false)
    // Нажат ли значок рекламы home ads
    val homeAdsClicked = BooleanPref("homeAdsClicked", false)
    // Хранение старой ссылки для рекламы
    private val oldLinkPic = StringPref("oldLinkPic", "none")

    // Реклама картинки
    val adConfig = AdConfig(" ", false, "none", "", 0f, 0f, false, false)
    var canShowAds = false
    var adsRequested = false
    // Set while the settings screen opens, so TapDetector does not open it twice
    var isReady = false
    var adsShownCount = 0
        private set
    var adsInterval = 0
        private set

    init {
        // A single space is the marker for "no stored stats", both as the default and after a
        // parse failure.
        if (!directives.value.equals(" ")) {
            try {
                parseStats(directives.value)
            } catch (e: Exception) {
                // Bad stored JSON is dropped so the next start does not fail on it again; the
                // fields stay at their defaults.
                directives.value = " "
            }
        }
    }

    /**
     * Only position and size prefs are restored; rotation is left as it is.
     */
    fun resetFloatPrefs() {
        landX.reset()
        landY.reset()
        portX.reset()
        portY.reset()
        portSize.reset()
        landSize.reset()
    }

    // Загружаем изображение рекламы и сохраняем его в picAds.jpg
    private fun loadPicAd() {
        val requestManager = Glide.with(applicationContext)
        requestManager.applyDefaultRequestOptions(RequestOptions()
            .timeout(4000))

        val requestBuilder = requestManager.asBitmap()
        requestBuilder.load(adConfig.linkPic)

        val mTarget = object : CustomTarget<Bitmap>(){

            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                try {

                    // Сохраняем картинку в JPEG
                    val fileOutputStream = openFileOutput("picAds.jpg", Context.MODE_PRIVATE)
                    // Quality 100 is the highest JPEG quality, the largest file with the least
                    // loss. use closes the stream also when compress throws.
                    fileOutputStream.use { resource.compress(Bitmap.CompressFormat.JPEG, 100, it) }


                    // active is set only after the JPEG is fully written; if writing throws, it
                    // stays false.
                    adConfig.active = true

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onLoadCleared(drawable: Drawable?) {

            }

        }

        val loading = requestBuilder.diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)

        // Начинаем загрузку указанного изображения
        loading.into(mTarget)
    }

    // Определяем и возвращаем состояние картинки
    fun resolveState(): Int {
        // Both flags are computed before oldLinkPic is overwritten below; after the write they
        // would always compare equal, so a new link would never be detected.
        val newPic =
            adConfig.linkPic != "none" && !adConfig.linkPic.equals(oldLinkPic.value)
        val existPic =
            adConfig.linkPic != "none" && adConfig.linkPic.equals(oldLinkPic.value)
        // The link is stored once its picture is saved, so a link counts as new only on the first
        // call after it changes and its download finishes.
        if (adConfig.active) oldLinkPic.value = (adConfig.linkPic)

        return when {
            // Without a saved picture the result depends only on canShowAds and rateUsClicked,
            // whatever the link is.
            !adConfig.active -> if (canShowAds && !rateUsClicked.value)
                stateRating else stateExit
            newPic -> { // Новая картинка
                // A new link re-enables statePromo on later calls until cift is cleared and
                // resets the click flag for the new picture.
                cift.value = true
                homeAdsClicked.value = false
                statePromo
            }
            existPic -> {
                // Картинка уже была показана
                if (!homeAdsClicked.value)
                // Реклама home ads не нажата
                    if (cift.value)
                    statePromo
                    else
                    if (canShowAds && !rateUsClicked.value)
                        stateRating else stateExit
                else
                // Реклама home ads нажата
                    if (canShowAds && !rateUsClicked.value)
                    stateRating else stateExit
            }
            else -> stateExit // Картинки нет
        }
    }

    // Обновить настройки приложения
    fun updateFromStats(statsString: String) {
        // Identical strings are skipped, so parsing and a new picture download happen only when
        // the stats change.
        if (statsString != directives.value) {
            // The string is saved before parsing; on failure it is replaced by the marker, so a
            // later call with the same bad string is parsed again.
            directives.value = statsString
            try {
                parseStats(statsString)
            } catch (e: Exception) {
                e.printStackTrace()
                directives.value = " "
            }
        }
    }

    fun setTimeout(timeout: Long) {
    }

    private fun parseStats(s: String) {
        val jObject = JSONObject(s)
        // unifiedInstructions holds a JSON object encoded as a string, so it is parsed a second
        // time.
        val commands = JSONObject(jObject.getString("unifiedInstructions"))
        adConfig.storeName = commands.getString("storeName")

        // active is cleared on every parse and set again only by a finished download, so
        // resolveState never relies on a picture from earlier stats.
        adConfig.active = false
        adConfig.linkPic = "none"

        // Картинка задана — заполняем параметры рекламы
        if (!commands.getString("linkPic").equals("none")) {
            adConfig.linkPic = commands.getString("linkPic")
            adConfig.packageApp = commands.getString("package")
            // width and height arrive as strings; a non-numeric value throws
            // NumberFormatException, caught by the callers.
            adConfig.width = commands.getString("width").toFloat()
            adConfig.height = commands.getString("height").toFloat()
            adConfig.excluded =
                commands.getString("except_for").contains(getString(R.string.personal))

            adConfig.loadPic =
                commands.getString("only_for").contains(getString(R.string.personal)) ||
                        (commands.getString("only_for").contains("all"))

            // The picture is downloaded only when it is not excluded by except_for and is allowed
            // by only_for, either for this build or for "all".
            if (!adConfig.excluded && adConfig.loadPic) loadPicAd()
        }

    }

    inner class AdConfig(
        var storeName: String,
        var active: Boolean,
        var linkPic: String,
        var packageApp: String,
        var width: Float,
        var height: Float,
        var excluded: Boolean,
        var loadPic: Boolean) {
    }
}
