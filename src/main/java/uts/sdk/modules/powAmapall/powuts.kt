/*
 * Decodes base64 PNG data and downloaded images into bitmaps, clips bitmaps to rounded corners,
 * and speaks text through Android TextToSpeech. The speech engine and an isInitialized flag live in this singleton. The
 * first speakRusia call creates the engine and speaks only once its asynchronous init callback
 * reports success. Later calls speak directly, and calls made while init is pending are dropped
 * with a log. shutdownTTS clears both fields so the next speak starts init again.
 */
package uts.sdk.modules.powAmapall

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.speech.tts.TextToSpeech
import android.util.Base64

import io.dcloud.uts.replace
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.Locale

object powuts {
    // 定义TTS实例变量
    private var textToSpeech: TextToSpeech? = null
    private var isInitialized = false

    fun base64ToBitmap(base64: String): Bitmap?{
        
        // Only the exact PNG data URL prefix is removed; any other prefix stays in the string
        // passed to the decoder.
        var base64Decode = Base64.decode(base64.replace("data:image/png;base64,", ""), Base64.DEFAULT)
         return BitmapFactory.decodeByteArray(base64Decode,0,base64Decode.size)
    }

    /**
     * 下载并解码网络图片；无法连接或内容不是图片时返回 null。给出 cacheFile 时，解码成功的图片
     * 存为 PNG（无损，质量参数 100 不影响结果）；失败时不写缓存。
     */
    fun downloadBitmap(url: String, cacheFile: File? = null): Bitmap? {
        val bitmap = try {
            URL(url).openStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            null
        }
        if (bitmap != null && cacheFile != null) {
            FileOutputStream(cacheFile).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        return bitmap
    }

     fun getRoundedCornerBitmap(bitmap: Bitmap, radius: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(outputBitmap)
        val paint = Paint()
        paint.isAntiAlias = true
        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        // The rounded rectangle is drawn first as a mask; with SRC_IN set afterwards, bitmap
        // pixels survive only where the mask is opaque, so the corners end up transparent.
        canvas.drawRoundRect(rect, radius.toFloat(), radius.toFloat(), paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        return outputBitmap
    }

    /**
     * 播放多语言文本语音
     * @param textToSpeak 要播放的文本
     * @param language 语言代码: "ru"(俄语), "en"(英语), "zh"(中文)
     * @param speed 语速
     */
   fun speakRusia(textToSpeak: String, language: String, speed: Float) {
        console.log("开始播放多语言文本: " + textToSpeak + ", 语言: " + language + ", 语速: " + speed)

        // 1. 获取应用上下文
        var context = UTSAndroid.getUniActivity()
        if (context == null) {
            console.log("无法获取应用上下文")
            return
        }

        // 2. 初始化 TTS
        if (textToSpeech == null) {
            // The callback runs later, so it speaks the text, language and speed captured from
            // this first call.
            textToSpeech = TextToSpeech(context) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    isInitialized = true
                    console.log("TTS初始化成功")
                    
                    // 初始化成功后播放
                    performSpeak(textToSpeak, language, speed)
                } else {
                    console.log("TTS初始化失败")
                    isInitialized = false
                }
            }
        } else {
            // 如果已经初始化，直接播放
            if (isInitialized) {
                performSpeak(textToSpeak, language, speed)
            } else {
                // This branch is also reached after a failed init, because the engine stays
                // non-null with the flag false until shutdownTTS resets them.
                console.log("TTS正在初始化中，请稍后再试")
            }
        }
    }

    private fun performSpeak(textToSpeak: String, language: String, speed: Float) {
        textToSpeech?.let { tts ->
            // 如果正在播放，先停止
            if (tts.isSpeaking) {
                tts.stop()
            }

            // 设置语言
            var locale = when (language) {
                "ru" -> Locale("ru", "RU")
                "en" -> Locale("en", "US")
                "zh" -> Locale("zh", "CN")
                else -> Locale("ru", "RU") // 默认俄语
            }

            val languageAvailable = tts.setLanguage(locale)
            // If the requested voice is unsupported or lacks data, the engine switches to English
            // instead.
            if (languageAvailable == TextToSpeech.LANG_NOT_SUPPORTED || languageAvailable == TextToSpeech.LANG_MISSING_DATA) {
                console.log("不支持的语言: " + language + ", 使用默认语言")
                tts.setLanguage(Locale.ENGLISH)
            }

            // 设置语速
            tts.setSpeechRate(speed)
            tts.setPitch(1.0f)

            // 播放语音
            console.log("开始播放语音: " + textToSpeak)
            // QUEUE_FLUSH discards pending utterances, so each call replaces the previous speech.
            tts.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, null, "TTS_ID")
        }
    }

    // 停止播放的方法
    fun stopSpeak() {
        textToSpeech?.let { tts ->
            if (tts.isSpeaking) {
                tts.stop()
                console.log("停止语音播放")
            }
        }
    }

    // 资源释放的方法
    fun shutdownTTS() {
        textToSpeech?.let { tts ->
            tts.stop()
            tts.shutdown()
            console.log("TTS资源已释放")
        }
        // Clearing the engine and flag lets the next speakRusia call build a new engine.
        textToSpeech = null
        isInitialized = false
    }
}
