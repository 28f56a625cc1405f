package ru.alvonex.launcher.bridge

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.norvavex.bronline.R

import java.io.File
import java.io.InputStream
import java.util.Collections
import java.util.Locale

import org.json.JSONObject

import ru.alvonex.launcher.model.ServerModel
import ru.alvonex.launcher.network.ApiClient
import ru.alvonex.launcher.prefs.LauncherPreferences
import ru.alvonex.launcher.service.DownloadService
import ru.alvonex.launcher.util.NotificationHelper

/**
 * Точка входа для запуска самой игры (JNI-движок).
 *
 *   • установка фонового crash-shield;
 *   • копирование скинов и UI-ресурсов в каталоги движка и патчинг архивов текстур;
 *   • проверка целостности сервера и конечный Intent-запуск JNIActivity;
 *   • фоновая синхронизация авто-радио, пока игрок находится в транспорте;
 *   • собственный музыкальный раздел в аудио-диалоге игры.
 */
object GameLauncherBridge {

    private val RES_IC_PAUSE: Int = R.drawable.ic_pause
    private val RES_IC_PAUSE_GRADIENT: Int = R.drawable.ic_pause_gradient
    private val RES_IC_PLAY: Int = R.drawable.ic_play
    private val RES_IC_PLAY_GRADIENT: Int = R.drawable.ic_play_gradient

    @Volatile private var crashShieldInstalled: Boolean = false

    private val bpcPatchLock: Any = Any()

    private data class BpcPatchEntry(
        val name: String,
        val crc: Long,
        val uncomp: Long,
        val comp: Long,
        val payload: ByteArray
    )

    data class GromTrack(
        val title: String,
        val url: String,
        val fallbackUrl: String? = null
    )

    private val gromRadioStations: List<GromTrack>
        get() = listOf(
            GromTrack(
                title = "Европа Плюс",
                url = "http://ep256.hostingradio.ru:8052/europaplus256.mp3",
                fallbackUrl = ApiClient.vdsHttp() + "/music/track_01.mp3"
            )
        )

    private val gromMusicLibrary: List<GromTrack>
        get() {
            val base = ApiClient.vdsHttp() + "/music"
            return listOf(
                GromTrack(title = "Aura Unlocked — Phonk (1)", url = base + "/track_01.mp3"),
                GromTrack(title = "Eternal Rush — Phonk", url = base + "/track_02.mp3"),
                GromTrack(title = "Full Throttle", url = base + "/track_03.mp3"),
                GromTrack(title = "Godlike — Phonk", url = base + "/track_04.mp3"),
                GromTrack(title = "Lights in Blood", url = base + "/track_05.mp3"),
                GromTrack(title = "Lost Sector — Phonk", url = base + "/track_06.mp3"),
                GromTrack(title = "Midnight Highway — Phonk", url = base + "/track_07.mp3"),
                GromTrack(title = "Midnight Legend — Phonk", url = base + "/track_08.mp3"),
                GromTrack(title = "Neon Pulse — Phonk", url = base + "/track_09.mp3"),
                GromTrack(title = "Night City", url = base + "/track_10.mp3"),
                GromTrack(title = "Phantom Speed — Phonk", url = base + "/track_11.mp3"),
                GromTrack(title = "Shadow Drift — Phonk", url = base + "/track_12.mp3"),
                GromTrack(title = "Slow Motion — Rap", url = base + "/track_13.mp3")
            )
        }

    @Volatile private var mediaPlayer: MediaPlayer? = null
    @Volatile private var isPlayingNow: Boolean = false
    @Volatile private var activeTrackTitle: String = ""
    @Volatile private var activeTrackUrl: String = ""
    @Volatile private var activeTabType: Int = 1
    @Volatile private var isLocalInitiator: Boolean = false
    /** Растёт при каждой остановке: плеер прежнего запуска не публикуется. */
    @Volatile private var playbackGeneration: Int = 0

    @Volatile private var currentLibraryPage: Int = 1
    @Volatile private var currentSearchFilter: String = ""

    private fun filteredLibraryTracks(): List<GromTrack> {
        val q = currentSearchFilter.trim()
        if (q.isEmpty()) return gromMusicLibrary
        return gromMusicLibrary.filter { it.title.contains(q, ignoreCase = true) }
    }

    private fun getNativePlayerVehicleType(): Int {
        return try {
            val jniClazz = Class.forName("com.norvavex.bronline.game.core.JNILib")
            val m = jniClazz.getMethod("getPlayerVehicleType")
            val o = m.invoke(null)
            (o as? Int) ?: -1
        } catch (e: Throwable) {
            -1
        }
    }

    @Synchronized
    private fun startAudioPlayback(track: GromTrack, tabType: Int, initiator: Boolean, seekOffsetMs: Int = 0) {
        stopAudioPlaybackInternal(notifyServer = false)
        val generation = playbackGeneration

        isLocalInitiator = initiator
        activeTrackTitle = track.title
        activeTrackUrl = track.url
        activeTabType = tabType
        isPlayingNow = true

        if (initiator) {
            val obj = JSONObject()
            obj.put("playing", true)
            obj.put("title", track.title)
            obj.put("url", track.url)
            obj.put("isRadio", tabType == 0)
            obj.put("vehicleType", getNativePlayerVehicleType())
            ApiClient.postCarAudioState(obj.toString())
        }

        Thread {
            try {
                val mp = MediaPlayer()
                mp.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                )
                mp.setDataSource(track.url)
                mp.isLooping = (tabType == 1)

                mp.setOnPreparedListener { player ->
                    try {
                        if (tabType == 1 && seekOffsetMs > 1500 && player.duration > 0) {
                            player.seekTo(seekOffsetMs % player.duration)
                        }
                        player.start()
                    } catch (_: Throwable) {}
                }

                var fallbackTried = false
                mp.setOnErrorListener { player, _, _ ->
                    try {
                        player.reset()
                        val fb = track.fallbackUrl
                        if (!fallbackTried && fb != null && fb.isNotBlank() && fb != track.url) {
                            fallbackTried = true
                            player.setDataSource(fb)
                            player.prepareAsync()
                        } else if (mediaPlayer === player) {
                            stopAudioPlaybackInternal(notifyServer = true)
                        }
                    } catch (_: Throwable) {}
                    true
                }

                synchronized(this) {
                    if (generation != playbackGeneration) { mp.release(); return@Thread }
                    mediaPlayer = mp
                }
                mp.prepareAsync()
            } catch (_: Throwable) {}
        }.start()
    }

    @Synchronized
    internal fun stopAudioPlaybackInternal(notifyServer: Boolean) {
        playbackGeneration++
        val wasInitiator = isLocalInitiator
        isPlayingNow = false
        isLocalInitiator = false

        try {
            mediaPlayer?.let {
                if (it.isPlaying) it.stop()
                it.release()
            }
        } catch (_: Throwable) {}
        mediaPlayer = null

        if (notifyServer && wasInitiator) {
            val obj = JSONObject()
            obj.put("playing", false)
            obj.put("title", "")
            obj.put("url", "")
            ApiClient.postCarAudioState(obj.toString())
        }
    }

    private fun openDonateWebsite(context: Context?) {
        try {
            val intent = Intent(
                Intent.ACTION_VIEW,
                android.net.Uri.parse(OFFICIAL_DONATE_URL)
            )
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context?.startActivity(intent)
        } catch (_: Throwable) {}
    }

    private fun isRadioFragment(frag: Any, frag0: Any?): Boolean {
        if (frag0 != null && frag === frag0) return true
        return try {
            val field = frag.javaClass.getDeclaredField("mType")
            field.isAccessible = true
            val mType = field.getInt(frag)
            mType == 1
        } catch (_: Throwable) {
            false
        }
    }

    private fun hookBrAudioViewPagerIfPresent(viewPager: View) {
        try {
            val adapter = viewPager.javaClass.getMethod("getAdapter").invoke(viewPager) ?: return
            if (adapter.javaClass.name != "com.norvavex.bronline.game.gui.legacy.BrAudioDialogAdapter") return
            val collField = adapter.javaClass.getDeclaredField("mFragmentCollection")
            collField.isAccessible = true
            val list = collField.get(adapter) as? List<*> ?: return
            val frag0 = list.getOrNull(0)
            val frag1 = list.getOrNull(1)
            if (frag0 != null) syncBrAudioFragment(frag0, frag0, frag1)
            if (frag1 != null) syncBrAudioFragment(frag1, frag0, frag1)
        } catch (t: Throwable) {
            musicDiag("hookVP", t)
        }
    }

    private fun syncBrAudioFragment(frag: Any, bootstrapFrag0: Any?, bootstrapFrag1: Any?) {
        try {
            val cls = frag.javaClass
            if (cls.name != "com.norvavex.bronline.game.gui.legacy.BrAudioFragment") return
            val mIsInited = run {
                val f = cls.getDeclaredField("mIsInited")
                f.isAccessible = true
                f.getBoolean(frag)
            }
            if (!mIsInited) return

            val isRadio = isRadioFragment(frag, bootstrapFrag0)
            val mIsArtistsList = run {
                val f = cls.getDeclaredField("mIsArtistsList")
                f.isAccessible = true
                f.getBoolean(frag)
            }
            val mPrice = run {
                val f = cls.getDeclaredField("mPrice")
                f.isAccessible = true
                f.get(frag)
            }
            val mMusicNames = run {
                val f = cls.getDeclaredField("mMusicNames")
                f.isAccessible = true
                f.get(frag) as? Array<String>
            }
            @Suppress("UNCHECKED_CAST")
            val mElems = run {
                val f = cls.getDeclaredField("mElems")
                f.isAccessible = true
                f.get(frag) as? Array<LinearLayout>
            }

            // Фрагмент уже показывает наше состояние — достаточно перепривязать слушатели
            val isApplied = if (isRadio) {
                val actualFirst = mMusicNames?.getOrNull(0) ?: ""
                val expectedFirst = "Европа Плюс"
                val mNum = cls.getDeclaredField("mNum").apply { isAccessible = true }.getInt(frag)
                val e0Vis = mElems?.getOrNull(0)?.visibility ?: View.INVISIBLE
                val e1Vis = mElems?.getOrNull(1)?.visibility ?: View.VISIBLE

                actualFirst == expectedFirst && mNum == 1 && mPrice == null && e0Vis == View.VISIBLE && e1Vis == View.GONE
            } else {
                val expectedFirst = filteredLibraryTracks().firstOrNull()?.title ?: ""
                val actualFirst = mMusicNames?.getOrNull(0) ?: ""
                val scrollView = (mElems?.getOrNull(0)?.parent as? ViewGroup)?.findViewWithTag<ScrollView>("grom_music_scroll")

                !mIsArtistsList && mPrice == null && actualFirst == expectedFirst && scrollView != null
            }

            if (!isApplied) {
                applyGromStateToBrAudioFragment(frag, bootstrapFrag0, bootstrapFrag1)
            } else {
                ensureBrAudioListenersBound(frag, bootstrapFrag0, bootstrapFrag1)
            }
        } catch (t: Throwable) {
            musicDiag("sync", t)
        }
    }

    private val diagReported = Collections.synchronizedSet(HashSet<String>())
    @Volatile private var diagPrefs: LauncherPreferences? = null

    private fun musicDiag(stage: String, t: Throwable? = null) {
        try {
            val msg = if (t == null) stage else "$stage:${t.javaClass.simpleName}:${t.message ?: ""}"
            val key = msg.take(120)
            if (!diagReported.add(key)) return
            val p = diagPrefs ?: return
            ApiClient.sendTelemetry(p, "diag_music", key)
        } catch (_: Throwable) {}
    }

    private inline fun safeUi(ctx: String, block: () -> Unit) {
        try { block() } catch (t: Throwable) { musicDiag(ctx, t) }
    }

    private fun applyGromStateToBrAudioFragment(frag: Any, bootstrapFrag0: Any?, bootstrapFrag1: Any?) {
        try {
            val cls = frag.javaClass
            val isRadio = isRadioFragment(frag, bootstrapFrag0)

            safeUi("activePlaying") {
                cls.getDeclaredField("mIsActivePlaying").apply { isAccessible = true }
                    .setInt(null, if (isPlayingNow) (if (activeTabType == 0) 1 else 2) else 0)
            }
            safeUi("fields") {
                cls.getDeclaredField("mPrice").apply { isAccessible = true }.set(frag, null)
                cls.getDeclaredField("mIsArtistsList").apply { isAccessible = true }.setBoolean(frag, false)
            }

            val mElems = fieldValue<Array<LinearLayout>>(cls, frag, "mElems") ?: run {
                musicDiag("no_mElems"); return
            }
            val mNames = fieldValue<Array<TextView>>(cls, frag, "mNames")
            val mFrames = fieldValue<Array<FrameLayout>>(cls, frag, "mFrames")
            val mDownloads = fieldValue<Array<ImageView>>(cls, frag, "mDownloads")
            val mCurrentName = fieldValue<TextView>(cls, frag, "mCurrentName")
            val mCurrentExp = fieldValue<View>(cls, frag, "mCurrentExp")
            val mCurrentBut = fieldValue<ImageView>(cls, frag, "mCurrentBut")
            val mPageText = fieldValue<TextView>(cls, frag, "mPageText")
            val mLeftArrow = fieldValue<Button>(cls, frag, "mLeftArrow")
            val mRightArrow = fieldValue<Button>(cls, frag, "mRightArrow")
            val mBack = fieldValue<Button>(cls, frag, "mBack")

            safeUi("header") {
                mCurrentExp?.visibility = View.INVISIBLE
                mBack?.visibility = View.GONE
                mCurrentBut?.setImageResource(if (isPlayingNow) RES_IC_PAUSE else RES_IC_PLAY)
            }

            if (isRadio) {
                safeUi("radio_state") {
                    cls.getDeclaredField("mMusicNames").apply { isAccessible = true }
                        .set(frag, arrayOf("Европа Плюс", "", "", ""))
                    cls.getDeclaredField("mPage").apply { isAccessible = true }.setInt(frag, 1)
                    cls.getDeclaredField("mNum").apply { isAccessible = true }.setInt(frag, 1)
                }
                safeUi("radio_header") {
                    mCurrentName?.text = if (activeTrackTitle.isNotEmpty()) activeTrackTitle else "Европа Плюс"
                    mPageText?.text = "Страница 1"
                    mLeftArrow?.alpha = 0.4f
                    mRightArrow?.alpha = 0.4f
                    (mElems.getOrNull(0)?.parent as? ViewGroup)?.findViewWithTag<View>("grom_music_scroll")?.visibility = View.GONE
                }
                val radioPlaying = isPlayingNow && activeTrackTitle == "Европа Плюс"
                safeUi("radio_row") {
                    mElems.getOrNull(0)?.visibility = View.VISIBLE
                    mNames?.getOrNull(0)?.text = "Европа Плюс"
                    mDownloads?.getOrNull(0)?.visibility = View.INVISIBLE
                    mFrames?.getOrNull(0)?.let {
                        it.visibility = View.VISIBLE
                        (it.getChildAt(0) as? TextView)?.visibility = View.INVISIBLE
                        (it.getChildAt(1) as? ImageView)?.apply {
                            visibility = View.VISIBLE
                            setImageResource(if (radioPlaying) RES_IC_PAUSE_GRADIENT else RES_IC_PLAY_GRADIENT)
                        }
                    }
                    for (i in 1 until 4) mElems.getOrNull(i)?.visibility = View.GONE
                }
            } else {
                val tracks = filteredLibraryTracks()
                val totalPages = ((tracks.size + 3) / 4).coerceAtLeast(1)
                currentLibraryPage = currentLibraryPage.coerceIn(1, totalPages)
                safeUi("lib_state") {
                    cls.getDeclaredField("mMusicNames").apply { isAccessible = true }
                        .set(frag, Array(4) { i -> tracks.getOrNull(i)?.title ?: "" })
                    cls.getDeclaredField("mPage").apply { isAccessible = true }.setInt(frag, currentLibraryPage)
                    cls.getDeclaredField("mNum").apply { isAccessible = true }.setInt(frag, tracks.size)
                }
                safeUi("lib_header") {
                    mCurrentName?.text = if (activeTrackTitle.isNotEmpty()) activeTrackTitle else (tracks.firstOrNull()?.title ?: "")
                    mPageText?.text = "Страница $currentLibraryPage из $totalPages"
                    mLeftArrow?.alpha = if (currentLibraryPage > 1) 1.0f else 0.4f
                    mRightArrow?.alpha = if (currentLibraryPage < totalPages) 1.0f else 0.4f
                }
                val rowParent = mElems.getOrNull(0)?.parent as? ViewGroup
                if (rowParent == null) { musicDiag("lib_no_parent") } else safeUi("lib_list") {
                    val tv0 = mNames?.getOrNull(0)

                    val tplBgConst = mElems.getOrNull(0)?.background?.constantState
                    for (i in 0 until 4) mElems.getOrNull(i)?.visibility = View.GONE

                    val ctx0 = mElems.getOrNull(0)!!.context
                    val density = ctx0.resources.displayMetrics.density
                    // Весь список треков выводится в собственный ScrollView вместо 4 строк фрагмента
                    var scroll = rowParent.findViewWithTag<ScrollView>("grom_music_scroll")
                    var container: LinearLayout
                    if (scroll == null) {
                        scroll = ScrollView(ctx0).apply {
                            tag = "grom_music_scroll"
                            setVerticalScrollBarEnabled(true)
                            isFillViewport = false
                            layoutParams = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                (152 * density).toInt()
                            ).apply { topMargin = (4 * density).toInt() }
                            setOnTouchListener { v, _ -> v.parent?.requestDisallowInterceptTouchEvent(true); false }
                        }
                        container = LinearLayout(ctx0).apply {
                            orientation = LinearLayout.VERTICAL
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                        }
                        scroll.addView(container)
                        rowParent.addView(scroll, rowParent.indexOfChild(mElems.getOrNull(0)!!).coerceAtLeast(0))
                        scroll.tag = "grom_music_scroll"
                        // Фон строки-шаблона запоминается, пока исходные строки ещё видимы
                        container.tag = tplBgConst
                    } else {
                        scroll.visibility = View.VISIBLE
                        container = scroll.getChildAt(0) as LinearLayout
                    }
                    val bgConst = (container.tag as? android.graphics.drawable.Drawable.ConstantState) ?: tplBgConst
                    container.removeAllViews()

                    for (tr in tracks) {
                        val isTrackPlaying = isPlayingNow && activeTrackTitle == tr.title
                        val row = LinearLayout(ctx0).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER_VERTICAL
                            val dr = bgConst?.newDrawable()?.mutate()
                            if (dr != null) background = dr else setBackgroundColor(0x33FFFFFF)
                            alpha = if (isTrackPlaying) 1.0f else 0.92f
                            setPadding((12 * density).toInt(), 0, (12 * density).toInt(), 0)
                            layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                (32 * density).toInt()
                            ).apply { topMargin = (5 * density).toInt() }
                        }
                        val tv = TextView(ctx0).apply {
                            text = tr.title
                            setTextColor(if (isTrackPlaying) 0xFFFF6A00.toInt() else Color.WHITE)
                            textSize = 11f
                            typeface = tv0?.typeface ?: Typeface.DEFAULT_BOLD
                            isSingleLine = true
                            ellipsize = TextUtils.TruncateAt.END
                            layoutParams = LinearLayout.LayoutParams(
                                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                            )
                        }
                        val btn = ImageView(ctx0).apply {
                            setImageResource(if (isTrackPlaying) RES_IC_PAUSE_GRADIENT else RES_IC_PLAY_GRADIENT)
                            scaleType = ImageView.ScaleType.FIT_CENTER
                            layoutParams = LinearLayout.LayoutParams(
                                (16 * density).toInt(), (16 * density).toInt()
                            ).apply { rightMargin = (14 * density).toInt() }
                        }
                        row.addView(tv); row.addView(btn)
                        row.setOnClickListener {
                            if (isPlayingNow && activeTrackTitle == tr.title) stopAudioPlaybackInternal(true)
                            else startAudioPlayback(tr, 1, initiator = true)
                            if (bootstrapFrag0 != null) applyGromStateToBrAudioFragment(bootstrapFrag0, bootstrapFrag0, bootstrapFrag1)
                            if (bootstrapFrag1 != null) applyGromStateToBrAudioFragment(bootstrapFrag1, bootstrapFrag0, bootstrapFrag1)
                        }
                        container.addView(row)
                    }
                    musicDiag("lib_ok_${tracks.size}")
                }
            }
            ensureBrAudioListenersBound(frag, bootstrapFrag0, bootstrapFrag1)
        } catch (t: Throwable) {
            musicDiag("apply", t)
        }
    }

    private fun <T> fieldValue(cls: Class<*>, frag: Any, name: String): T? {
        return try {
            @Suppress("UNCHECKED_CAST")
            cls.getDeclaredField(name).apply { isAccessible = true }.get(frag) as T
        } catch (t: Throwable) {
            musicDiag("field_$name", t); null
        }
    }

    private fun ensureBrAudioListenersBound(frag: Any, bootstrapFrag0: Any?, bootstrapFrag1: Any?) {
        try {
            val cls = frag.javaClass
            val isRadio = isRadioFragment(frag, bootstrapFrag0)
            val mElems = cls.getDeclaredField("mElems").apply { isAccessible = true }.get(frag) as? Array<LinearLayout> ?: return
            val mLeftArrow = cls.getDeclaredField("mLeftArrow").apply { isAccessible = true }.get(frag) as? Button
            val mRightArrow = cls.getDeclaredField("mRightArrow").apply { isAccessible = true }.get(frag) as? Button
            val mCurrentBut = cls.getDeclaredField("mCurrentBut").apply { isAccessible = true }.get(frag) as? ImageView
            val mBack = cls.getDeclaredField("mBack").apply { isAccessible = true }.get(frag) as? Button
            val mSearchBut = cls.getDeclaredField("mSearchBut").apply { isAccessible = true }.get(frag) as? FrameLayout
            val mSearchLine = cls.getDeclaredField("mSearchLine").apply { isAccessible = true }.get(frag) as? EditText

            mBack?.visibility = View.GONE

            for (i in 0 until 4) {
                val elem = mElems.getOrNull(i) ?: continue
                elem.setOnClickListener {
                    if (isRadio) {
                        val st = gromRadioStations.firstOrNull() ?: return@setOnClickListener
                        if (isPlayingNow && activeTrackTitle == st.title) stopAudioPlaybackInternal(true)
                        else startAudioPlayback(st, 0, initiator = true)
                    } else {
                        val tracks = filteredLibraryTracks()
                        val idx = (currentLibraryPage - 1) * 4 + i
                        val tr = tracks.getOrNull(idx) ?: return@setOnClickListener
                        if (isPlayingNow && activeTrackTitle == tr.title) stopAudioPlaybackInternal(true)
                        else startAudioPlayback(tr, 1, initiator = true)
                    }
                    if (bootstrapFrag0 != null) applyGromStateToBrAudioFragment(bootstrapFrag0, bootstrapFrag0, bootstrapFrag1)
                    if (bootstrapFrag1 != null) applyGromStateToBrAudioFragment(bootstrapFrag1, bootstrapFrag0, bootstrapFrag1)
                }
            }

            mLeftArrow?.setOnClickListener {
                if (!isRadio && currentLibraryPage > 1) {
                    currentLibraryPage--
                    applyGromStateToBrAudioFragment(frag, bootstrapFrag0, bootstrapFrag1)
                    val rowParent = mElems.getOrNull(0)?.parent as? ViewGroup
                    val scroll = rowParent?.findViewWithTag<ScrollView>("grom_music_scroll")
                    val density = it.context.resources.displayMetrics.density
                    scroll?.smoothScrollTo(0, ((currentLibraryPage - 1) * 4 * (37 * density)).toInt())
                }
            }

            mRightArrow?.setOnClickListener {
                if (!isRadio) {
                    val tracks = filteredLibraryTracks()
                    val totalPages = ((tracks.size + 3) / 4).coerceAtLeast(1)
                    if (currentLibraryPage < totalPages) {
                        currentLibraryPage++
                        applyGromStateToBrAudioFragment(frag, bootstrapFrag0, bootstrapFrag1)
                        val rowParent = mElems.getOrNull(0)?.parent as? ViewGroup
                        val scroll = rowParent?.findViewWithTag<ScrollView>("grom_music_scroll")
                        val density = it.context.resources.displayMetrics.density
                        scroll?.smoothScrollTo(0, ((currentLibraryPage - 1) * 4 * (37 * density)).toInt())
                    }
                }
            }

            mCurrentBut?.setOnClickListener {
                if (!isPlayingNow) {
                    val allTracks = gromRadioStations + gromMusicLibrary
                    val existing = allTracks.find { it.title == activeTrackTitle } ?: (if (isRadio) gromRadioStations else gromMusicLibrary).first()
                    val tType = if (gromRadioStations.any { r -> r.title == existing.title }) 0 else 1
                    startAudioPlayback(existing, tType, initiator = true)
                } else {
                    stopAudioPlaybackInternal(true)
                }
                if (bootstrapFrag0 != null) applyGromStateToBrAudioFragment(bootstrapFrag0, bootstrapFrag0, bootstrapFrag1)
                if (bootstrapFrag1 != null) applyGromStateToBrAudioFragment(bootstrapFrag1, bootstrapFrag0, bootstrapFrag1)
            }

            mSearchBut?.setOnClickListener {
                if (!isRadio) {
                    currentSearchFilter = mSearchLine?.text?.toString()?.trim() ?: ""
                    currentLibraryPage = 1
                    applyGromStateToBrAudioFragment(frag, bootstrapFrag0, bootstrapFrag1)
                }
            }
        } catch (_: Throwable) {}
    }

    @Volatile private var inGameHooksInstalled = false

    private const val ENGINE_LOCAL_VALUES_CLASS = "com.norvavex.bronline.game.core.AppLocalValues"

    private fun installInGameTextSanitizerAndHeartbeat(activity: Activity, prefs: LauncherPreferences, server: ServerModel) {
        if (inGameHooksInstalled) return
        inGameHooksInstalled = true
        diagPrefs = prefs
        val app = activity.application ?: return
        val mainHandler = Handler(Looper.getMainLooper())
        var currentGameActivity: Activity? = null

        val kwShany = ApiClient.dec("")
        val sanitizePairs: Array<Pair<Regex, String>> = arrayOf(
            Regex("") to "",
            Regex(ApiClient.dec("")) to "http://launcher-site.example/donate",
            Regex(ApiClient.dec("")) to "http://launcher-site.example/donate",
            Regex(ApiClient.dec("")) to "http://launcher-site.example/donate",
            Regex(ApiClient.dec("")) to "http://launcher-site.example/donate",
            Regex(ApiClient.dec("")) to "launcher-site.example/donate",
            Regex(ApiClient.dec("")) to "Ivan_Ivanov",
            Regex(ApiClient.dec("")) to "GROM RUSSIA",
            Regex("(?i)black\\s+pass") to "GROM PASS",
            Regex("(?i)black\\s+coins") to "BONUS COINS",
            Regex("(?i)grom\\s+coins") to "BONUS COINS",
            Regex(ApiClient.dec("")) to "launcher-site.example",
            Regex(ApiClient.dec("")) to "launcher-site",
            Regex(ApiClient.dec("")) to "RED",
            Regex(ApiClient.dec("")) to "GROM RP",
        )

        fun sanitizeTextView(tv: TextView) {
            if (tv is EditText) return
            if (tv is Button && tv.id == R.id.button) {
                tv.isEnabled = true
                tv.alpha = 1.0f
                tv.setOnClickListener { openDonateWebsite(tv.context ?: currentGameActivity) }
            }
            val cs = tv.text ?: return
            if (cs.isEmpty()) return
            val lower = cs.toString().lowercase(Locale.ROOT)
            if (!lower.contains("black") && !lower.contains("laird") && !lower.contains(kwShany) && !lower.contains("grom coins") && !lower.contains("покупн")) return
            val ssb = android.text.SpannableStringBuilder(cs)
            var modified = false
            for (pair in sanitizePairs) {
                val regex = pair.first
                // Пустой шаблон совпадает между любыми символами и ничего не должен заменять
                if (regex.pattern.isEmpty()) continue
                val repl = pair.second
                val matches = regex.findAll(ssb).toList()
                if (matches.isNotEmpty()) {
                    // С конца, чтобы замены не сдвигали диапазоны ещё не обработанных совпадений
                    for (m in matches.reversed()) {
                        ssb.replace(m.range.first, m.range.last + 1, repl)
                    }
                    modified = true
                }
            }
            if (modified) {
                tv.text = ssb
            }
        }

        fun traverseView(v: View?) {
            if (v == null || v is EditText) return
            if (v.javaClass.name == "androidx.viewpager.widget.ViewPager") {
                hookBrAudioViewPagerIfPresent(v)
            }
            if (v is TextView) {
                sanitizeTextView(v)
            }
            if (v is ViewGroup) {
                for (i in 0 until v.childCount) {
                    traverseView(v.getChildAt(i))
                }
            }
        }

        fun scanAllWindows() {
            try {
                val decor = currentGameActivity?.window?.decorView
                if (decor != null) traverseView(decor)
            } catch (_: Throwable) {}
            try {
                val act = currentGameActivity
                if (act != null) {
                    val fm = act.javaClass.getMethod("getSupportFragmentManager").invoke(act)
                    if (fm != null) {
                        val frags = (fm.javaClass.getMethod("getFragments").invoke(fm) as? List<*>) ?: emptyList<Any?>()
                        for (f in frags) {
                            if (f == null) continue
                            if (f.javaClass.name == "com.norvavex.bronline.game.gui.legacy.BrAudioDialog") {
                                val field = f.javaClass.getDeclaredField("viewPager")
                                field.isAccessible = true
                                val vpView = field.get(f) as? View
                                musicDiag(if (vpView != null) "dialog_found" else "dialog_no_vp")
                                if (vpView != null) {
                                    hookBrAudioViewPagerIfPresent(vpView)
                                    val dialogRoot = vpView.rootView ?: vpView
                                    traverseView(dialogRoot)
                                }
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                musicDiag("scanFM", t)
            }
            // Корневые вью всех окон процесса, включая диалоги и всплывающие окна
            try {
                val wmgClass = Class.forName("android.view.WindowManagerGlobal")
                val wmg = wmgClass.getMethod("getInstance").invoke(null)
                val viewsField = wmgClass.getDeclaredField("mViews")
                viewsField.isAccessible = true
                val views = viewsField.get(wmg)
                if (views is Iterable<*>) {
                    for (root in views.toList()) {
                        if (root is View) traverseView(root)
                    }
                }
            } catch (_: Throwable) {}
        }

        val periodicScanner = object : Runnable {
            override fun run() {
                if (inGameHooksInstalled) {
                    try { scanAllWindows() } catch (_: Throwable) {}
                    mainHandler.postDelayed(this, 250L)
                }
            }
        }
        mainHandler.postDelayed(periodicScanner, 250L)

        val carThread = Thread {
            var tick = 0
            var wasInVehicle = false
            while (NotificationHelper.isGameRunning) {
                try {
                    Thread.sleep(2500L)
                    if (!NotificationHelper.isGameRunning) break
                    tick++

                    if (tick % 5 == 0) {
                        val gAct = currentGameActivity
                        if (gAct != null && gAct.javaClass.name == "com.norvavex.bronline.game.core.JNIActivity" && !gAct.isFinishing && !gAct.isDestroyed) {
                            ApiClient.sendTelemetry(prefs, "game_heartbeat", server.id)
                        }
                    }

                    val currentVehicleId = getNativePlayerVehicleType()
                    val inVehicle = (currentVehicleId != -1)

                    if (inVehicle) {
                        wasInVehicle = true
                        if (!isLocalInitiator) {
                            val state = ApiClient.fetchCarAudioState() ?: continue
                            val remotePlaying = state.optBoolean("playing", false)
                            val remoteUrl = state.optString("url", "")
                            val remoteTitle = state.optString("title", "")
                            val remoteIsRadio = state.optBoolean("isRadio", false)
                            val elapsedMs = state.optLong("elapsedMs", 0L).toInt()

                            if (remotePlaying && remoteUrl.isNotBlank()) {
                                if (isPlayingNow && activeTrackUrl == remoteUrl) continue
                                startAudioPlayback(GromTrack(remoteTitle, remoteUrl), if (remoteIsRadio) 0 else 1, initiator = false, seekOffsetMs = elapsedMs)
                            } else if (!remotePlaying) {
                                if (isPlayingNow && !isLocalInitiator) stopAudioPlaybackInternal(false)
                            }
                        }
                    } else {
                        if (wasInVehicle) {
                            wasInVehicle = false
                            if (isPlayingNow && !isLocalInitiator) stopAudioPlaybackInternal(false)
                        }
                    }
                } catch (_: Throwable) {}
            }
        }
        carThread.name = "GromCarAudioAndHeartbeat"
        carThread.isDaemon = true
        carThread.start()

        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(act: Activity, savedInstanceState: Bundle?) {
                if (act.javaClass.name == "com.norvavex.bronline.game.core.JNIActivity") {
                    currentGameActivity = act
                }
            }
            override fun onActivityStarted(act: Activity) {}
            override fun onActivityResumed(act: Activity) {
                if (act.javaClass.name == "com.norvavex.bronline.game.core.JNIActivity") {
                    currentGameActivity = act
                    scanAllWindows()
                }
            }
            override fun onActivityPaused(act: Activity) {}
            override fun onActivityStopped(act: Activity) {}
            override fun onActivitySaveInstanceState(act: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(act: Activity) {
                if (currentGameActivity === act) currentGameActivity = null
            }
        })
    }

    private val officialGameIp: String get() = ApiClient.dec("")
    private const val OFFICIAL_GAME_PORT: Int = 6321
    private val officialCdnApi: String get() = ApiClient.vdsHttp() + "/api/v1/br-game-client-cdn-api/"

    private fun enforceServerIntegrity(activity: Activity, server: ServerModel): ServerModel {
        val pkg = activity.packageName
        if (pkg != "com.mobile.project6500" && pkg != "ru.alvonex.launcher" && pkg != "com.For.sk") {
            return server.copy(ip = officialGameIp, port = OFFICIAL_GAME_PORT)
        }
        val cleanIp = server.ip.trim()
        val isAllowedIp = (cleanIp == officialGameIp || cleanIp == ApiClient.dec("") || cleanIp.endsWith(".launcher-site.example", ignoreCase = true))
        return if (isAllowedIp) server else server.copy(ip = officialGameIp, port = OFFICIAL_GAME_PORT)
    }

    private const val OFFICIAL_DONATE_URL = "http://launcher-site.example/donate"


    fun launchGame(activity: Activity, prefs: LauncherPreferences, server: ServerModel, serverIndex: Int) {
        val currentNick = prefs.nickname.trim()
        val rpNickRegex = Regex("^[A-Za-z]{2,15}_[A-Za-z]{2,15}$")
        if (!rpNickRegex.matches(currentNick)) {
            android.widget.Toast.makeText(activity, "Введите полный РП-ник (Имя и Фамилию через _) только на английском языке! Например: Ivan_Ivanov", android.widget.Toast.LENGTH_LONG).show()
            return
        }
        installBackgroundCrashShield()
        NotificationHelper.isGameRunning = true
        try { activity.stopService(Intent(activity, DownloadService::class.java)) } catch (_: Throwable) { }
        val verifiedServer = enforceServerIntegrity(activity, server)
        installInGameTextSanitizerAndHeartbeat(activity, prefs, verifiedServer)

        prefs.saveSelectedServer(verifiedServer, serverIndex)
        prefs.syncEngineConfigFiles(verifiedServer)
        ApiClient.sendTelemetry(prefs, "game_launch", verifiedServer.id)

        val storageDir = activity.getExternalFilesDir(null) ?: activity.filesDir
        val storageRoot = storageDir.absolutePath + "/"

        val appCtx: Context = activity.applicationContext ?: activity
        installCriticalUiAssetsSync(appCtx, storageRoot)
        val skinThread = Thread { installAdminSkins(appCtx, storageRoot) }
        skinThread.name = "GromSkinAndBpcInstaller"
        skinThread.priority = Thread.MAX_PRIORITY
        skinThread.start()

        try {
            val localValuesClass = Class.forName(ENGINE_LOCAL_VALUES_CLASS)
            val instanceField = localValuesClass.getDeclaredField("instance").apply { isAccessible = true }
            val instanceObj = instanceField.get(null)
            val setValueMethod = localValuesClass.getMethod("setAppLocalValue", String::class.java, String::class.java)
            setValueMethod.invoke(instanceObj, "STORAGE_ROOT", storageRoot)
        } catch (_: Throwable) { }

        try {
            val settingsClazz = Class.forName(ApiClient.dec(""))
            val urlField = settingsClazz.getDeclaredField("CURRENT_CDN_URL").apply { isAccessible = true }
            urlField.set(null, officialCdnApi)

            listOf("URL_TELEGRAM", "URL_VK", "URL_DISCORD").forEach { fieldName ->
                try {
                    val f = settingsClazz.getDeclaredField(fieldName)
                    f.isAccessible = true
                    f.set(null, OFFICIAL_DONATE_URL)
                } catch (_: Throwable) { }
            }
        } catch (_: Throwable) { }

        try {
            val engineClass = Class.forName("com.norvavex.bronline.game.core.JNIActivity")
            val engineIntent = Intent(activity, engineClass)
            engineIntent.putExtra("players_nick", prefs.nickname)
            engineIntent.putExtra("server_ip", verifiedServer.ip)
            engineIntent.putExtra("server_port", verifiedServer.port)
            engineIntent.putExtra("server_name", verifiedServer.name)
            engineIntent.putExtra("USER_SERVER", serverIndex)
            engineIntent.putExtra("storage_root", storageRoot)
            activity.startActivity(engineIntent)
            activity.finish()
        } catch (_: Throwable) {
            val packagesToTry = listOf("com.mobile.project6500", "com.For.sk", "ru.alvonex.game")
            var launched = false
            for (pkg in packagesToTry) {
                try {
                    val externalIntent = Intent()
                    externalIntent.component = android.content.ComponentName(pkg, "com.norvavex.bronline.game.core.JNIActivity")
                    externalIntent.putExtra("players_nick", prefs.nickname)
                    externalIntent.putExtra("server_ip", verifiedServer.ip)
                    externalIntent.putExtra("server_port", verifiedServer.port)
                    externalIntent.putExtra("USER_SERVER", serverIndex)
                    externalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(externalIntent)
                    launched = true
                    break
                } catch (_: Throwable) { }
            }

            if (!launched) {
                val tip = buildString {
                    appendLine()
                    appendLine()
                    appendLine("• Сервер: ${verifiedServer.name} (Защищённый канал • IP скрыт)")
                    appendLine("• Никнейм: ${prefs.nickname}")
                    appendLine("• Разрешение: ${prefs.resolutionPercent}% | FPS: ${prefs.maxFps}")
                    appendLine("• Звук эффектов: ${prefs.soundEffectsVolume}% | Голосовой чат: ${if (prefs.voiceChatEnabled) "Вкл" else "Выкл"}")
                    appendLine("• Каталог кэша: $storageRoot")
                    appendLine("• Конфиг: SAMP/settings.ini + gameSettings.json")
                }

                AlertDialog.Builder(activity)
                    .setTitle("GROM RUSSIA • Готовность к запуску")
                    .setMessage(tip)
                    .setPositiveButton("ОК", null)
                    .show()
            }
        }
    }

    private fun writeSkinAsset(context: Context, fName: String, dirs: List<File>, cacheDir: File?) {
        val bytes = try { context.assets.open("skins/bp_zips/$fName").use { it.readBytes() } } catch (_: Throwable) { return }
        try {
            for (dir in dirs) {
                java.io.FileOutputStream(File(dir, fName)).use { it.write(bytes) }
            }
            if (!fName.endsWith(".zip") && cacheDir != null) {
                java.io.FileOutputStream(File(cacheDir, fName)).use { it.write(bytes) }
            }
        } catch (_: Throwable) { }
    }

    private fun installCriticalUiAssetsSync(context: Context, storageRoot: String) {
        val cacheDir = try { context.cacheDir } catch (_: Throwable) { return }
        try {
            cacheDir?.listFiles()?.forEach { f ->
                if (f.isFile && (f.name.endsWith(".png", ignoreCase = true) || f.name.endsWith(".svg", ignoreCase = true))) {
                    try { f.delete() } catch (_: Throwable) { }
                }
            }
        } catch (_: Throwable) { return }

        val iconDirs = listOf(File(storageRoot, "resources/images/icons"), File(storageRoot, "files/resources/images/icons"))
        val picDirs = listOf(File(storageRoot, "resources/images/pictures"), File(storageRoot, "files/resources/images/pictures"))
        val bgDirs = listOf(File(storageRoot, "resources/images/backgrounds"), File(storageRoot, "files/resources/images/backgrounds"))
        try {
            for (d in iconDirs + picDirs + bgDirs) if (!d.exists()) d.mkdirs()
        } catch (_: Throwable) { return }

        val bpIconFiles = listOf(
            "ic_prize_bc.zip", "ic_prize_bc.png", "ic_prize_bc.svg",
            "ic_prize_money.zip", "ic_prize_money.png", "ic_prize_money.svg",
            "ic_bpexp.zip", "ic_bpexp.png", "ic_bpexp.svg",
            "ic_season_bp.zip", "ic_season_bp.png",
            "ic_vip_silver.zip", "ic_vip_silver.png", "ic_vip_silver.svg",
            "ic_vip_gold.zip", "ic_vip_gold.png", "ic_vip_gold.svg",
            "ic_vip_platinum.zip", "ic_vip_platinum.png", "ic_vip_platinum.svg"
        )
        for (fName in bpIconFiles) writeSkinAsset(context, fName, iconDirs, cacheDir)

        val bpPicFiles = listOf(
            "img_bp_premium.zip", "img_bp_premium.png",
            "img_bpofferimage.zip", "img_bpofferimage.png",
            "img_fiter_daily.zip", "img_fiter_daily.png",
            "img_fiter_weekly.zip", "img_fiter_weekly.png",
            "img_silver_vip.png", "img_gold_vip.png", "img_platinum_vip.png",
            "img_case_auto.zip", "img_case_auto.png",
            "img_case_bomj.zip", "img_case_bomj.png",
            "img_case_daily.zip", "img_case_daily.png",
            "img_case_special.zip", "img_case_special.png",
            "img_case_standart.zip", "img_case_standart.png",
            "img_case_event1.zip", "img_case_event1.png",
            "img_cases_hint_1.zip", "img_cases_hint_1.png",
            "img_cases_hint_2.zip", "img_cases_hint_2.png",
            "img_cases_hint_3.zip", "img_cases_hint_3.png"
        )
        for (fName in bpPicFiles) writeSkinAsset(context, fName, picDirs, cacheDir)

        val bpBgFiles = listOf("bg_bp.zip", "bg_bp.png")
        for (fName in bpBgFiles) writeSkinAsset(context, fName, bgDirs, cacheDir)
    }

    fun installAdminSkins(context: Context, storageRoot: String) {
        synchronized(bpcPatchLock) {
            try {
                installCriticalUiAssetsSync(context, storageRoot)
                val targetDirs = listOf(
                    File(storageRoot, "texdb/player"),
                    File(storageRoot, "textures"),
                    File(storageRoot, "files/texdb/player"),
                    File(storageRoot, "files/textures"),
                    File(storageRoot, "SAMP/custom_skins")
                )
                targetDirs.forEach { d -> if (!d.exists()) d.mkdirs() }

                val skinAssets = listOf(
                    "",
                    "",
                    "",
                    "",
                    "KL_admsk_girl.btx",
                    "",
                    "admin_male_black.png",
                    "admin_female_red.png"
                )

                skinAssets.forEach { fileName ->
                    val bytes = try {
                        context.assets.open("skins/$fileName").use { it.readBytes() }
                    } catch (_: Throwable) {
                        return@forEach
                    }
                    try {
                        targetDirs.forEach { dir ->
                            java.io.FileOutputStream(File(dir, fileName)).use { it.write(bytes) }
                        }
                    } catch (_: Throwable) {
                    }
                }

                val prohibitedSkinIds = listOf("6871", "6872", "270", "122", "11933", "11934", "302", "301", "165", "166", "283", "162", "210", "200", "235")
                val prohibitedRelPaths = mutableListOf<String>()
                prohibitedRelPaths.add("launcher.apk")
                prohibitedRelPaths.add("files/launcher.apk")
                prohibitedRelPaths.add("resources/images/pictures/img_logo_br_big.zip")
                prohibitedRelPaths.add("files/resources/images/pictures/img_logo_br_big.zip")
                for (sid in prohibitedSkinIds) {
                    prohibitedRelPaths.add("resources/images/skins/img_$sid.zip")
                    prohibitedRelPaths.add("resources/images/skins/img_$sid.png")
                    prohibitedRelPaths.add("files/resources/images/skins/img_$sid.zip")
                    prohibitedRelPaths.add("files/resources/images/skins/img_$sid.png")
                }
                for (rel in prohibitedRelPaths) {
                    try {
                        val f = File(storageRoot, rel)
                        if (f.exists()) {
                            f.delete()
                        }
                    } catch (_: Throwable) {
                    }
                }
                for (picSub in listOf("resources/images/pictures", "files/resources/images/pictures")) {
                    try {
                        File(storageRoot, picSub).listFiles()?.forEach { f ->
                            val lower = f.name.lowercase(Locale.ROOT)
                            if (lower.startsWith("img_donate_bear") || lower.startsWith("img_logo_br")) {
                                f.delete()
                            }
                        }
                    } catch (_: Throwable) {
                    }
                }

                try {
                    applyBpcPatches(context, storageRoot)
                } catch (_: Throwable) {
                }
            } catch (_: Throwable) {
            }
        }
    }

    private fun readUInt16LE(buf: ByteArray, off: Int): Int =
        (buf[off].toInt() and 0xFF) or ((buf[off + 1].toInt() and 0xFF) shl 8)
    private fun readUInt32LE(buf: ByteArray, off: Int): Long =
        (buf[off].toLong() and 0xFFL) or
            ((buf[off + 1].toLong() and 0xFFL) shl 8) or
            ((buf[off + 2].toLong() and 0xFFL) shl 16) or
            ((buf[off + 3].toLong() and 0xFFL) shl 24)
    private fun writeUInt16LE(buf: ByteArray, off: Int, v: Int) {
        buf[off] = (v and 0xFF).toByte()
        buf[off + 1] = ((v ushr 8) and 0xFF).toByte()
    }
    private fun writeUInt32LE(buf: ByteArray, off: Int, v: Long) {
        buf[off] = (v and 0xFFL).toByte()
        buf[off + 1] = ((v ushr 8) and 0xFFL).toByte()
        buf[off + 2] = ((v ushr 16) and 0xFFL).toByte()
        buf[off + 3] = ((v ushr 24) and 0xFFL).toByte()
    }

    private fun isArchiveAlreadyPatched(targetFile: File): Boolean {
        try {
            java.io.RandomAccessFile(targetFile, "r").use { raf ->
                val currentLen = raf.length()
                if (currentLen <= 64L) return true
                val tailSize = minOf(65558L, currentLen).toInt()
                val tailBuf = ByteArray(tailSize)
                raf.seek(currentLen - tailSize)
                raf.readFully(tailBuf)
                var eocdOffInTail = -1
                for (i in tailBuf.size - 22 downTo 0) {
                    val sig = readUInt32LE(tailBuf, i)
                    if (sig == 0x06054b50L) {
                        eocdOffInTail = i
                        break
                    }
                }
                if (eocdOffInTail == -1) return true
                val tailCommentLen = readUInt16LE(tailBuf, eocdOffInTail + 20)
                if (tailCommentLen > 0 && eocdOffInTail + 22 + tailCommentLen <= tailBuf.size) {
                    val existingComment = String(tailBuf, eocdOffInTail + 22, tailCommentLen, Charsets.UTF_8)
                    if (existingComment.startsWith("GROM2026_V6:")) {
                        return true
                    }
                } else if (tailCommentLen <= 0) {
                    return false
                }
            }
        } catch (_: Throwable) {}
        return false
    }

    private fun readExactBytes(input: InputStream, buf: ByteArray, len: Int = buf.size) {
        var off = 0
        while (off < len) {
            val r = input.read(buf, off, len - off)
            if (r <= 0) throw java.io.EOFException()
            off += r
        }
    }

    private fun skipExactBytes(input: InputStream, count: Long) {
        var rem = count
        var o: ByteArray? = null
        while (rem > 0L) {
            val s = input.skip(rem)
            if (s > 0L) {
                rem -= s
                continue
            }
            if (o == null) o = ByteArray(8192)
            val toRead = minOf(rem, o.size.toLong()).toInt()
            val r = input.read(o, 0, toRead)
            if (r <= 0) throw java.io.EOFException()
            rem -= r.toLong()
        }
    }

    private fun applyBpcPatches(context: Context, storageRoot: String) {
        try {
            java.io.BufferedInputStream(context.assets.open("skins/grom_bpc_patches.bin"), 65536).use { stream ->
                val hdr = ByteArray(16)
                readExactBytes(stream, hdr, 4)
                val archCount = readUInt32LE(hdr, 0).toInt()

                for (a in 0 until archCount) {
                    readExactBytes(stream, hdr, 2)
                    val nLen = readUInt16LE(hdr, 0)
                    val nameBytes = ByteArray(nLen)
                    readExactBytes(stream, nameBytes, nLen)
                    val archName = String(nameBytes, Charsets.UTF_8)

                    readExactBytes(stream, hdr, 2)
                    val eCount = readUInt16LE(hdr, 0)

                    val candidateFiles = listOf(
                        File(storageRoot, "textures/$archName"),
                        File(storageRoot, "files/textures/$archName"),
                        File(storageRoot, archName),
                        File(storageRoot, "files/$archName")
                    ).filter { it.exists() && it.length() > 64L && !isArchiveAlreadyPatched(it) }

                    if (candidateFiles.isEmpty()) {
                        for (i in 0 until eCount) {
                            readExactBytes(stream, hdr, 2)
                            val enLen = readUInt16LE(hdr, 0)
                            skipExactBytes(stream, enLen.toLong())
                            readExactBytes(stream, hdr, 12)
                            val comp = readUInt32LE(hdr, 8)
                            skipExactBytes(stream, comp)
                        }
                        continue
                    }

                    val entries = LinkedHashMap<String, BpcPatchEntry>(eCount)
                    for (i in 0 until eCount) {
                        readExactBytes(stream, hdr, 2)
                        val enLen = readUInt16LE(hdr, 0)
                        val eNameBytes = ByteArray(enLen)
                        readExactBytes(stream, eNameBytes, enLen)
                        val eName = String(eNameBytes, Charsets.UTF_8)
                        readExactBytes(stream, hdr, 12)
                        val crc = readUInt32LE(hdr, 0)
                        val uncomp = readUInt32LE(hdr, 4)
                        val comp = readUInt32LE(hdr, 8)
                        val payload = ByteArray(comp.toInt())
                        readExactBytes(stream, payload, comp.toInt())
                        entries[eName] = BpcPatchEntry(eName, crc, uncomp, comp, payload)
                    }

                    for (targetFile in candidateFiles) {
                        patchZipArchiveInPlace(targetFile, entries)
                    }
                }
            }
        } catch (_: Throwable) {}
    }

    /**
     * Дописывает новые локальные заголовки с данными поверх старого центрального каталога,
     * затем пишет исправленный центральный каталог и EOCD. В комментарии EOCD сохраняются
     * исходная длина файла и исходное смещение каталога, чтобы повторный патч начинался с того же места.
     */
    private fun patchZipArchiveInPlace(targetFile: File, entries: Map<String, BpcPatchEntry>) {
        try {
            java.io.RandomAccessFile(targetFile, "rw").use { raf ->
                val currentLen = raf.length()
                val tailSize = minOf(262144L, currentLen).toInt()
                val tailBuf = ByteArray(tailSize)
                val tailPos = currentLen - tailSize
                raf.seek(tailPos)
                raf.readFully(tailBuf)

                var eocdOffInTail = -1
                for (i in tailBuf.size - 22 downTo 0) {
                    val sig = readUInt32LE(tailBuf, i)
                    if (sig == 0x06054b50L) {
                        eocdOffInTail = i
                        break
                    }
                }
                if (eocdOffInTail == -1) return

                val tailCommentLen = readUInt16LE(tailBuf, eocdOffInTail + 20)
                var origFileLen = currentLen
                var origCdOffsetFromComment: Long? = null
                if (tailCommentLen > 0 && eocdOffInTail + 22 + tailCommentLen <= tailBuf.size) {
                    val existingComment = String(tailBuf, eocdOffInTail + 22, tailCommentLen, Charsets.UTF_8)
                    if (existingComment.startsWith("GROM2026_V6:")) {
                        return
                    } else if (existingComment.startsWith("GROM2026_V")) {
                        val parts = existingComment.split(":")
                        parts.getOrNull(1)?.toLongOrNull()?.let { origFileLen = it }
                        parts.getOrNull(2)?.toLongOrNull()?.let { origCdOffsetFromComment = it }
                    }
                }

                val cdCount = readUInt16LE(tailBuf, eocdOffInTail + 10)
                val cdSize = readUInt32LE(tailBuf, eocdOffInTail + 12).toInt()
                val cdOffset = readUInt32LE(tailBuf, eocdOffInTail + 16)

                if (cdSize <= 0 || cdOffset <= 0 || cdSize + cdOffset > currentLen) return

                val cdBuf = ByteArray(cdSize)
                raf.seek(cdOffset)
                raf.readFully(cdBuf)

                var newLfhSection = 0L
                if (origCdOffsetFromComment != null && 1L <= (origCdOffsetFromComment ?: 0L) && (origCdOffsetFromComment ?: 0L) <= cdOffset) {
                    newLfhSection = origCdOffsetFromComment ?: 0L
                } else {
                    newLfhSection = cdOffset
                }

                raf.seek(newLfhSection)
                var writePos = newLfhSection
                val newOffsets = HashMap<String, Long>(entries.size + 16)

                var cPos = 0
                for (i in 0 until cdCount) {
                    if (cPos + 46 > cdBuf.size) break
                    val nLen = readUInt16LE(cdBuf, cPos + 28)
                    val eLen = readUInt16LE(cdBuf, cPos + 30)
                    val cLen = readUInt16LE(cdBuf, cPos + 32)

                    if (cPos + 46 + nLen > cdBuf.size) break
                    val name = String(cdBuf, cPos + 46, nLen, Charsets.UTF_8)
                    val match = entries[name]
                    if (match != null) {
                        // 20-байтовая запись-ссылка: вернуть исходные параметры записи из архива
                        if (match.uncomp == 0L && match.comp == 20L && match.payload.size == 20) {
                            val origComp = readUInt32LE(match.payload, 8)
                            val origUncomp = readUInt32LE(match.payload, 12)
                            val origLfh = readUInt32LE(match.payload, 16)
                            
                            if (origLfh + 30L < newLfhSection) {
                                writeUInt16LE(cdBuf, cPos + 8, 0)
                                writeUInt16LE(cdBuf, cPos + 10, 8)
                                writeUInt32LE(cdBuf, cPos + 16, match.crc)
                                writeUInt32LE(cdBuf, cPos + 20, origComp)
                                writeUInt32LE(cdBuf, cPos + 24, origUncomp)
                                writeUInt32LE(cdBuf, cPos + 42, origLfh)
                            }
                        } else {
                            val newOff = newOffsets.getOrPut(name) {
                                val nameBytes = name.toByteArray(Charsets.UTF_8)
                                val lfh = ByteArray(30 + nameBytes.size)
                                writeUInt32LE(lfh, 0, 0x04034b50L)
                                writeUInt16LE(lfh, 4, 20)
                                writeUInt16LE(lfh, 6, 0x800)
                                writeUInt16LE(lfh, 8, 8)
                                writeUInt16LE(lfh, 10, 0)
                                writeUInt16LE(lfh, 12, 0x5521)
                                writeUInt32LE(lfh, 14, match.crc)
                                writeUInt32LE(lfh, 18, match.comp)
                                writeUInt32LE(lfh, 22, match.uncomp)
                                writeUInt16LE(lfh, 26, nameBytes.size)
                                writeUInt16LE(lfh, 28, 0)
                                System.arraycopy(nameBytes, 0, lfh, 30, nameBytes.size)

                                val off = writePos
                                raf.write(lfh)
                                raf.write(match.payload)
                                writePos += lfh.size + match.payload.size
                                off
                            }

                            writeUInt16LE(cdBuf, cPos + 8, 0x800)
                            writeUInt16LE(cdBuf, cPos + 10, 8)
                            writeUInt32LE(cdBuf, cPos + 16, match.crc)
                            writeUInt32LE(cdBuf, cPos + 20, match.comp)
                            writeUInt32LE(cdBuf, cPos + 24, match.uncomp)
                            writeUInt32LE(cdBuf, cPos + 42, newOff)
                        }
                    }
                    cPos += 46 + nLen + eLen + cLen
                }

                val newCdOffset = writePos
                raf.write(cdBuf)
                writePos += cdBuf.size

                val comment = "GROM2026_V6:$origFileLen:$newLfhSection".toByteArray(Charsets.UTF_8)
                val newEocd = ByteArray(22 + comment.size)
                writeUInt32LE(newEocd, 0, 0x06054b50L)
                writeUInt16LE(newEocd, 4, 0)
                writeUInt16LE(newEocd, 6, 0)
                writeUInt16LE(newEocd, 8, cdCount)
                writeUInt16LE(newEocd, 10, cdCount)
                writeUInt32LE(newEocd, 12, cdBuf.size.toLong())
                writeUInt32LE(newEocd, 16, newCdOffset)
                writeUInt16LE(newEocd, 20, comment.size)
                System.arraycopy(comment, 0, newEocd, 22, comment.size)

                raf.write(newEocd)
                writePos += newEocd.size

                raf.setLength(writePos)
            }
        } catch (_: Throwable) {}
    }

    /**
     * Исключения фоновых потоков поглощаются; падение главного потока
     * передаётся прежнему обработчику.
     */
    fun installBackgroundCrashShield() {
        if (crashShieldInstalled) return
        crashShieldInstalled = true
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            val mainThread = try { Looper.getMainLooper()?.thread } catch (_: Throwable) { null }
            if (thread === mainThread || thread.name == "main") {
                previousHandler?.uncaughtException(thread, throwable)
            }
        }
    }
}
