/*
 * Plays one video in full screen, starting from saved or requested progress and falling back to a
 * server-built HLS stream when the direct stream fails or a chosen audio track cannot be decoded.
 * onCreate checks the intent, builds the views, registers the Cast listener, creates the player,
 * then asks the server for progress and for track metadata. Absolute media positions are always
 * streamOffsetMs plus the player position, because the HLS stream can start mid-file. The metadata
 * callback sets tracksReady and runs any HLS switch or cast handoff that was waiting for it. Every
 * exit goes through finish, which reports completion, next/saga/version requests and diagnostics
 * to the caller.
 */
package fr.galdalio.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerControlView;
import androidx.media3.ui.PlayerView;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import io.flutter.plugin.common.MethodChannel;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most callbacks, posted runnables and dialog handlers first check isPlaybackActive, because
 * network replies and player events can arrive after finish or onDestroy, when player is null or
 * released.
 */
public final class PlayerActivity extends FragmentActivity {
  /**
   * timelinePlayer is created only on TV; it wraps player so the controller can show the
   * full-media timeline and route seeks through seekCompatible while in HLS mode.
   */
  private PlayerView playerView; private ExoPlayer player; private TextView status; private CompatibleTimelinePlayer timelinePlayer;
  private AdjustableSubtitleView adjustableSubtitles; private SubtitleTiming subtitleTiming; private ApiClient api;
  /**
   * fileId holds the 24 hex digits taken from the URL, lowercased, or is empty when none match.
   * progressKey names the progress entry in preferences and on the server. subtitleUrlReady is the
   * endpoint of a WebVTT file that the server has finished preparing, or null.
   */
  private String title,cover,kind,episodeTitle,url,progressKey,fileId,preferredAudioLanguage,mediaId,subtitleUrlReady;
  /**
   * handler runs on the main looper, so everything posted to it, including results from the
   * subtitle worker thread, may touch views and the player.
   */
  private CastContext castContext; private MediaRouteButton castButton; private final Handler handler = new Handler(Looper.getMainLooper()); private final LifecycleTaskRunner subtitleWorker=new LifecycleTaskRunner();
  /**
   * pendingCastSession holds a session that arrived before track metadata was loaded; audioDialog
   * and audioAdapter are non-null only while the audio menu is open.
   */
  private SharedPreferences localProgress; private CastSession pendingCastSession; private AlertDialog audioDialog; private ArrayAdapter<String> audioAdapter;
  /**
   * subtitleGeneration is volatile because the worker thread reads it. Each new subtitle request
   * or cancellation increments it, so a poll started for an older request drops its result. An
   * index of -1 means no subtitle track is requested or prepared.
   */
  private List<AudioTrackMenu.Choice>audioChoices=Collections.emptyList(); private volatile int subtitleGeneration; private int season,episode,videoWidth,videoHeight,dialogCount,requestedSubtitleIndex=-1,preparedSubtitleIndex=-1;
  /**
   * hlsAudioIndex is the source audio index placed in the HLS URL, 0 until metadata or the user
   * picks one. selectedAudioIndex stays -1 until an explicit choice, which stops loadDuration from
   * overriding it. streamOffsetMs and castOffsetMs are the whole-second points where the local HLS
   * stream and the cast stream begin.
   */
  private int lastErrorCode,hlsAudioIndex,selectedAudioIndex=-1; private JSONArray sourceAudioTracks=new JSONArray(); private long resumeMs,verifiedDurationMs,streamOffsetMs,startedAt,startupMs,lastCastPositionMs,castOffsetMs;
  /**
   * profileId falls back to "main" unless the intent supplies a valid id. castAutoplay and
   * autoplayNext default to true. The flags nextRequested, sagaRequested, completed and
   * versionPaused are only read back in finish.
   */
  private String profileId="main"; private boolean hasNext,completed,nextRequested,playbackClosed,pausedForLifecycle,castListenerRegistered,casting,castAutoplay=true,resumeApplied,subtitlesEnabled,subtitleSelectionManual,fullSubtitles,hlsFallback,pendingHlsFallback,tracksReady,autoplayNext=true,versionPaused,sagaRequested;
  /**
   * anime chooses between the anime and standard preference keys and sets the default audio
   * language to Japanese instead of French.
   */
  private boolean anime;
  /**
   * sourceVersions comes from the "versions" extra and stays empty if it is missing or not valid
   * JSON. versionRequested and versionPosition are set only when the user picks another version.
   */
  private JSONArray sourceSubtitleTracks=new JSONArray(),sourceVersions=new JSONArray(); private TextView subtitleNotice; private String versionRequested; private double versionPosition;
  /**
   * Saves progress every 15 s. It stops rescheduling itself once playback is inactive, and
   * onDestroy also removes it from the handler.
   */
  private final Runnable progressTick=new Runnable(){@Override public void run(){if(!isPlaybackActive())return;saveProgress();handler.postDelayed(this,15_000);}};

  /**
   * Rejects the launch, finishing at once, unless the URL has the expected prefix and mediaId
   * matches the allowed pattern. The progress key is built per episode: kind "serie", mediaId
   * "abc", season 2, episode 5 gives "series:abc:s2:e5", otherwise "film:abc". Resume comes first
   * from the profile's preferences, then on TV from the fileId entry, and a "startAt" extra in
   * seconds overrides both (12.4 becomes 12400 ms, negatives 0). Intent preferences are applied
   * only after initializePlayer because they change track selection. On TV, Back first hides a
   * visible controller.
   */
  @Override public void onCreate(Bundle state){super.onCreate(state);setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);api=ApiClient.get(this);profileId=getIntent().getStringExtra("profileId");if(profileId==null||!profileId.matches("main|[a-f0-9]{32}"))profileId="main";hasNext=getIntent().getBooleanExtra("hasNext",false);startedAt=SystemClock.elapsedRealtime();localProgress=getSharedPreferences("main".equals(profileId)?"watch_progress":"watch_progress_"+profileId,MODE_PRIVATE);url=getIntent().getStringExtra("url");mediaId=getIntent().getStringExtra("mediaId");try{sourceVersions=new JSONArray(getIntent().getStringExtra("versions"));}catch(Exception ignored){}title=getIntent().getStringExtra("title");cover=getIntent().getStringExtra("cover");kind=getIntent().getStringExtra("kind");episodeTitle=getIntent().getStringExtra("episodeTitle");season=getIntent().getIntExtra("season",0);episode=getIntent().getIntExtra("episode",0);anime=getIntent().getBooleanExtra("anime",false);subtitlesEnabled=false;preferredAudioLanguage=anime?"jpn":"fra";if(url==null||!url.startsWith("https://streaming.example/")||mediaId==null||!mediaId.matches("[a-zA-Z0-9_-]{1,180}")){finish();return;}Matcher m=Pattern.compile("(?:/stream/(?:dl/)?|[?&]id=)([a-fA-F0-9]{24})").matcher(url);fileId=m.find()?m.group(1).toLowerCase(Locale.ROOT):"";progressKey="serie".equals(kind)?"series:"+mediaId+":s"+season+":e"+episode:"film:"+mediaId;resumeMs=localProgress.getLong(progressKey,0);if(resumeMs==0&&Ui.tv(this)&&!fileId.isEmpty()){resumeMs=getSharedPreferences("tv-progress",MODE_PRIVATE).getLong(fileId,0);}if(getIntent().hasExtra("startAt")){resumeMs=Math.round(Math.max(0,getIntent().getDoubleExtra("startAt",0))*1000);}buildUi();if(Ui.tv(this)){getOnBackPressedDispatcher().addCallback(this,new OnBackPressedCallback(true){@Override public void handleOnBackPressed(){if(playerView!=null&&playerView.isControllerFullyVisible()){playerView.hideController();playerView.requestFocus();return;}setEnabled(false);getOnBackPressedDispatcher().onBackPressed();setEnabled(true);}});}if(castButton!=null)setupCast();initializePlayer();try{String prefs=getIntent().getStringExtra("preferences");if(prefs!=null)applyPreferences(new JSONObject(prefs));}catch(Exception ignored){}if(api.hasSession())loadRemoteProgress();if(!fileId.isEmpty())loadDuration();View subtitleButton=playerView.findViewById(androidx.media3.ui.R.id.exo_subtitle);if(subtitleButton!=null)subtitleButton.setOnClickListener(view->showSubtitleTracks());View settings=playerView.findViewById(androidx.media3.ui.R.id.exo_settings);if(settings!=null){settings.setContentDescription("Paramètres de lecture : audio, qualité vidéo et vitesse");settings.setOnClickListener(view->showPlaybackSettings());}if(castListenerRegistered&&castContext!=null){CastSession session=castContext.getSessionManager().getCurrentCastSession();if(session!=null&&session.isConnected())attachOrStartCast(session);}handler.postDelayed(progressTick,15_000);}
  /**
   * The app's own subtitle view is added next to the player's built-in one, and the built-in one
   * is made invisible, so cues show only through adjustableSubtitles. The Saga and Next buttons
   * set their flag and save progress before finishing, so the caller sees both the request and the
   * latest position. The cast button is disabled without a fileId, since the cast payload needs
   * it.
   */
  private void buildUi(){FrameLayout root=new FrameLayout(this);root.setBackgroundColor(0xFF030910);playerView=new PlayerView(this);playerView.setUseController(true);playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);playerView.setControllerAutoShow(true);playerView.setControllerShowTimeoutMs(4_000);playerView.setShowSubtitleButton(true);SubtitleAppearance.apply(playerView.getSubtitleView());adjustableSubtitles=new AdjustableSubtitleView(this);((ViewGroup)playerView.getSubtitleView().getParent()).addView(adjustableSubtitles,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));playerView.getSubtitleView().setVisibility(View.INVISIBLE);playerView.setFocusable(true);playerView.setKeepScreenOn(true);root.addView(playerView,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));LinearLayout top=new LinearLayout(this);top.setBackgroundColor(0xCC030910);top.setGravity(Gravity.CENTER_VERTICAL);top.setPadding(Ui.dp(this,12),Ui.dp(this,5),Ui.dp(this,12),Ui.dp(this,5));TextView back=Ui.button(this,"←",false);back.setOnClickListener(v->finish());top.addView(back);TextView titleText=Ui.label(this,title==null?"Lecture":title,Ui.tv(this)?21:16,Ui.WHITE,true);titleText.setSingleLine(true);titleText.setEllipsize(TextUtils.TruncateAt.END);LinearLayout.LayoutParams titleParams=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1);titleParams.leftMargin=Ui.dp(this,14);top.addView(titleText,titleParams);if(getIntent().getBooleanExtra("hasSaga",false)){TextView saga=Ui.button(this,"Saga",false);saga.setContentDescription("Voir les autres titres de la saga");saga.setOnClickListener(v->{sagaRequested=true;saveProgress();finish();});top.addView(saga);}if(hasNext){TextView next=Ui.button(this,"Suivant →",false);next.setContentDescription("Épisode suivant");next.setOnClickListener(v->{nextRequested=true;saveProgress();finish();});top.addView(next);} castButton=CastUi.add(this,top,true);if(castButton!=null&&fileId.isEmpty())castButton.setEnabled(false);root.addView(top,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.TOP));
    // The footer carries the status text and a separate subtitle notice. The notice stays hidden
    // until showSubtitleNotice, and the footer sits 100 dp above the bottom edge.
    LinearLayout footer=new LinearLayout(this); footer.setOrientation(LinearLayout.VERTICAL); footer.setBackgroundColor(0xAA030910); status=Ui.label(this,"Chargement de la vidéo…",Ui.tv(this)?16:12,Ui.MUTED,false); status.setPadding(Ui.dp(this,18),Ui.dp(this,4),Ui.dp(this,18),Ui.dp(this,8)); footer.addView(status); subtitleNotice=Ui.label(this,"",Ui.tv(this)?13:11,Ui.MUTED,false); subtitleNotice.setPadding(Ui.dp(this,18),0,Ui.dp(this,18),Ui.dp(this,7)); subtitleNotice.setVisibility(View.GONE); footer.addView(subtitleNotice); FrameLayout.LayoutParams footerParams=new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.BOTTOM); footerParams.bottomMargin=Ui.dp(this,100); root.addView(footer,footerParams);
  // The top bar and footer show and hide together with the controller. If the top bar held focus
  // when it hid, focus returns to the player view so remote keys still reach the player.
  playerView.setControllerVisibilityListener((PlayerControlView.VisibilityListener)visibility->{top.setVisibility(visibility);footer.setVisibility(visibility);if(visibility!=View.VISIBLE&&top.hasFocus())playerView.requestFocus();});
  // Fullscreen flags are applied after setContentView and again in onResume and on focus regain,
  // since dialogs and lifecycle changes can bring the system bars back.
  setContentView(root);FullscreenUi.apply(getWindow());if(Ui.tv(this))playerView.requestFocus();}
  /**
   * If Cast setup throws, including a LinkageError, casting is disabled for this screen: the
   * button is greyed out and castContext stays null, which every cast path checks.
   * castListenerRegistered becomes true only after a successful registration, and onDestroy uses
   * it to unregister.
   */
  private void setupCast(){if(castButton==null)return;try{castContext=CastContext.getSharedInstance(this);castContext.getSessionManager().addSessionManagerListener(castListener,CastSession.class);castListenerRegistered=true;}catch(RuntimeException|LinkageError error){Log.w("StreamPlayer","Initialisation Chromecast ignorée",error);castButton.setEnabled(false);castContext=null;}}
  /**
   * castAutoplay captures the local play state only on the first call, so a repeated call does not
   * record the forced pause. Without track metadata the session is parked in pendingCastSession
   * and loadDuration retries. The start point is rounded down to whole seconds: offset 60000 plus
   * local 12345 gives 72000, and before resume is applied resumeMs is used. Subtitles are sent as
   * -1 when disabled. On success the activity finishes and the TV continues; on error local
   * playback stays paused.
   */
  private void startCasting(CastSession session){if(!isPlaybackActive())return;if(!casting&&player!=null)castAutoplay=player.getPlayWhenReady();casting=true;pausedForLifecycle=false;if(player!=null)player.pause();if(!tracksReady){pendingCastSession=session;if(player!=null)player.pause();status.setText("Préparation des pistes pour Chromecast…");return;}pendingCastSession=null;if(session.getRemoteMediaClient()==null||fileId.isEmpty()){status.setText("Ce flux ne peut pas être diffusé. Lecture locale en pause.");return;}long local=player==null?0:streamOffsetMs+player.getCurrentPosition();castOffsetMs=Math.max(0,resumeApplied?local:resumeMs)/1000*1000;lastCastPositionMs=castOffsetMs;try{JSONObject data=new JSONObject().put("schema",1).put("fileId",fileId).put("mediaId",mediaId).put("title",title).put("cover",cover).put("kind",kind).put("season",season).put("episode",episode).put("episodeTitle",episodeTitle).put("duration",verifiedDurationMs/1000.0).put("offset",castOffsetMs/1000).put("audio",hlsAudioIndex).put("subtitle",subtitlesEnabled?requestedSubtitleIndex:-1).put("audioTracks",sourceAudioTracks).put("subtitleTracks",sourceSubtitleTracks);JSONObject args=new JSONObject().put("mediaId",mediaId).put("profileId",profileId).put("season",season).put("episode",episode);status.setText("Transfert vers la TV…");CastPlayback.get(this).load(new JSONObject().put("data",data).put("localArgs",args).put("autoplay",castAutoplay),new MethodChannel.Result(){@Override public void success(Object result){if(!isPlaybackActive())return;finish();}@Override public void error(String code,String message,Object details){if(!isPlaybackActive())return;status.setText(message+" Lecture locale en pause.");player.pause();}@Override public void notImplemented(){}});}catch(Exception error){status.setText(error.getMessage()+" Lecture locale en pause.");}}
  /**
   * If the receiver is already playing this file's HLS stream, it is adopted rather than reloaded:
   * "/seek/90/" in the content id gives a 90000 ms offset, plus the receiver's current position.
   * Any other content, or no content, starts a fresh cast through startCasting.
   */
  private void attachOrStartCast(CastSession session){if(!isPlaybackActive())return;RemoteMediaClient remote=session.getRemoteMediaClient();String contentId=remote==null||remote.getMediaInfo()==null?null:remote.getMediaInfo().getContentId();if(contentId!=null&&contentId.contains("/hls/"+fileId+"/")){Matcher offset=Pattern.compile("/seek/(\\d+)/").matcher(contentId);castOffsetMs=offset.find()?Long.parseLong(offset.group(1))*1000:0;lastCastPositionMs=castOffsetMs+Math.max(0,remote.getApproximateStreamPosition());casting=true;if(player!=null)player.pause();status.setText("Lecture sur Chromecast");finish();}else startCasting(session);}
  /**
   * Maps the last absolute cast position back onto the local stream by subtracting streamOffsetMs,
   * clamped to 0. Playback resumes paused here, leaving the user to press play.
   */
  private void stopCasting(){if(!isPlaybackActive()||!casting)return;casting=false;if(player!=null){player.seekTo(Math.max(0,lastCastPositionMs-streamOffsetMs));player.pause();}status.setText("Lecture sur cet appareil");}
  /**
   * The subtitle delay from the intent is set before the player is built because the media source
   * factory comes from subtitleTiming. On TV the timeline wrapper reports HLS mode through
   * compatible() and takes its duration and offset from the verified metadata. Text tracks start
   * disabled and are enabled only when a subtitle is chosen.
   */
  private void initializePlayer(){subtitleTiming=new SubtitleTiming();try{String prefs=getIntent().getStringExtra("preferences");if(prefs!=null)subtitleTiming.setDelayMs(new JSONObject(prefs).optLong("subtitleDelayMs",0));}catch(Exception ignored){}player=new ExoPlayer.Builder(this).setMediaSourceFactory(subtitleTiming.mediaSources(this)).build();playerView.setPlayer(player);if(Ui.tv(this)){timelinePlayer=new CompatibleTimelinePlayer(player,new CompatibleTimelinePlayer.Position(){@Override public boolean compatible(){return hlsFallback;}@Override public long durationMs(){return verifiedDurationMs;}@Override public long offsetMs(){return streamOffsetMs;}@Override public void seek(long positionMs){seekCompatible(positionMs);}});refreshTimelineControls();}player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setPreferredAudioLanguage(preferredAudioLanguage).setPreferredTextLanguage("fra").setTrackTypeDisabled(C.TRACK_TYPE_TEXT,true).build());
    // While casting, any local attempt to play is paused again at once. The first READY state
    // applies resume once, and only for the direct stream past 3 s, because an HLS stream already
    // starts at its offset. For ENDED, HLS counts as finished within 2 s of the verified duration:
    // duration 3600000 and position 3598500 count, 3500000 does not. Autoplaying the next episode
    // also needs hasNext and autoplayNext.
    player.addListener(new Player.Listener(){@Override public void onTracksChanged(Tracks tracks){if(!isPlaybackActive())return;selectPreparedSubtitle();handler.post(PlayerActivity.this::updateSubtitleButton);refreshAudioMenu();ensureTvAudio();}@Override public void onEvents(Player eventPlayer,Player.Events events){if(casting&&player!=null&&player.getPlayWhenReady())player.pause();handler.post(PlayerActivity.this::updateSubtitleButton);}@Override public void onPlaybackStateChanged(int state){if(!isPlaybackActive()||casting)return;if(state==Player.STATE_BUFFERING)status.setText("Chargement de la vidéo…");if(state==Player.STATE_READY){if(!resumeApplied){resumeApplied=true;if(!hlsFallback&&resumeMs>3000)player.seekTo(resumeMs);}status.setText(episodeTitle!=null&&!episodeTitle.isEmpty()?episodeTitle:"Lecture");}if(state==Player.STATE_ENDED){long localPosition=streamOffsetMs+player.getCurrentPosition();/* An HLS fallback stream only counts as finished near the verified duration. */boolean endOfMedia=!hlsFallback||(verifiedDurationMs>0&&localPosition>=verifiedDurationMs-2_000);if(endOfMedia)completed=true;saveProgress();if(endOfMedia&&hasNext&&autoplayNext)finish();}} @Override public void onRenderedFirstFrame(){if(startupMs==0)startupMs=SystemClock.elapsedRealtime()-startedAt;}
      // The video size is used only in the diagnostic that finish returns.
      @Override public void onVideoSizeChanged(VideoSize videoSize){videoWidth=videoSize.width;videoHeight=videoSize.height;}
      // Cues go to the adjustable view because the built-in subtitle view was made invisible in
      // buildUi.
      @Override public void onCues(CueGroup cueGroup){if(isPlaybackActive())adjustableSubtitles.setCues(cueGroup.cues);}
      // The error code is kept even after close so finish can report it. The first failure of the
      // direct stream switches to HLS when a fileId exists. A failure in HLS mode, or with no
      // fileId, only shows a message, so there is no retry loop.
      @Override public void onPlayerError(PlaybackException error){lastErrorCode=error.errorCode;if(!isPlaybackActive()||casting)return;Log.e("StreamPlayer","Échec de lecture; code="+error.errorCode+", secoursHls="+hlsFallback,error);if(!hlsFallback&&!fileId.isEmpty())startHlsFallback();else status.setText("Impossible de lire cette vidéo sur cet appareil. Réessayez plus tard.");}});
    // A session that is already connected, suspended or resuming keeps local playback from
    // starting; the "paused" extra also suppresses autoplay.
    player.setMediaItem(MediaItem.fromUri(url));player.prepare();CastSession session=castContext==null?null:castContext.getSessionManager().getCurrentCastSession();casting=session!=null&&(session.isConnected()||session.isSuspended()||session.isResuming());player.setPlayWhenReady(!casting&&!getIntent().getBooleanExtra("paused",false));}
  /**
   * Used by the error path and by the deferred switch in loadDuration; both autoplay once the HLS
   * stream is prepared.
   */
  private void startHlsFallback(){startHlsFallback(true);}
  /**
   * The switch waits for track metadata so hlsAudioIndex already reflects the preferred language;
   * pendingHlsFallback makes loadDuration rerun it. The current absolute position replaces
   * resumeMs only if playback has progressed, otherwise the saved resume point is kept.
   */
  private void startHlsFallback(boolean autoplay){if(!isPlaybackActive()||casting)return;if(!tracksReady){pendingHlsFallback=true;status.setText("Vérification des pistes audio…");return;}if(player.getPlaybackState()==Player.STATE_READY||player.getCurrentPosition()>0||streamOffsetMs>0)resumeMs=streamOffsetMs+Math.max(0,player.getCurrentPosition());startHlsAt(resumeMs,autoplay);}
  // The server starts the HLS stream at a whole-second offset; local positions are relative to it.
  private void startHlsAt(long position,boolean autoplay){if(!isPlaybackActive()||casting)return;hlsFallback=true;resumeApplied=true;resumeMs=Math.max(0,position);streamOffsetMs=resumeMs/1000*1000;String seek=streamOffsetMs>0?"seek/"+streamOffsetMs/1000+"/":"";String hlsUrl="https://streaming.example/hls/"+fileId+"/"+seek+"stream_"+hlsAudioIndex+".m3u8";status.setText("Préparation d'une lecture compatible…");MediaItem.Builder item=new MediaItem.Builder().setUri(hlsUrl).setMimeType(MimeTypes.APPLICATION_M3U8).setLiveConfiguration(new MediaItem.LiveConfiguration.Builder().setTargetOffsetMs(verifiedDurationMs<=0?86_400_000:verifiedDurationMs).setMinPlaybackSpeed(1).setMaxPlaybackSpeed(1).build());if(subtitleUrlReady!=null)item.setSubtitleConfigurations(Collections.singletonList(frenchSubtitle(subtitleUrlReady)));player.setMediaItem(item.build(),0);player.prepare();player.setPlayWhenReady(autoplay);refreshAudioMenu();}
  /**
   * Setting the controller's player to null and then to timelinePlayer makes it rebind and reread
   * duration and position once the verified metadata or the stream has changed.
   */
  private void refreshTimelineControls(){if(timelinePlayer==null||!isPlaybackActive())return;PlayerControlView controller=playerView.findViewById(androidx.media3.ui.R.id.exo_controller);if(controller!=null){controller.setPlayer(null);controller.setPlayer(timelinePlayer);}}
  /**
   * The direct stream seeks normally. In HLS mode the target is clamped to [0, duration-1] and
   * converted to the current stream's time. It seeks in place only when READY and the target lies
   * inside the loaded stream with a 500 ms margin. Otherwise the stream restarts at the target:
   * offset 600000 and target 540000 give local -60000, so the stream is rebuilt from 540000 with
   * the same play state.
   */
  private void seekCompatible(long position){if(!isPlaybackActive()||casting)return;if(!hlsFallback){player.seekTo(position);return;}position=Math.max(0,position);if(verifiedDurationMs>0)position=Math.min(position,verifiedDurationMs-1);long local=position-streamOffsetMs;long bufferedDuration=player.getDuration();if(player.getPlaybackState()==Player.STATE_READY&&local>=0&&bufferedDuration!=C.TIME_UNSET&&local<bufferedDuration-500)player.seekTo(local);else startHlsAt(position,player.getPlayWhenReady());}
  /**
   * The item order maps to handlers: 0 audio, 1 video quality, 2 speed.
   */
  private void showPlaybackSettings(){if(!isPlaybackActive())return;presentDialog(new AlertDialog.Builder(this).setTitle("Paramètres de lecture").setItems(new String[]{"Audio","Qualité vidéo","Vitesse de lecture"},(alertDialog,which)->{if(which==0)showAudioTracks();else if(which==1)showVersions();else showPlaybackSpeed();}).setNegativeButton("Fermer",null).create());}
  /**
   * The version whose id equals the current mediaId is preselected, and choosing it again does
   * nothing. Another choice records the absolute position in seconds (resumeMs if resume was not
   * yet applied) and the paused state, saves progress, then finishes so the caller can reopen with
   * that version.
   */
  private void showVersions(){if(!isPlaybackActive()||casting)return;if(sourceVersions.length()==0){status.setText("Une seule version disponible.");return;}int count=sourceVersions.length();String[] labels=new String[count];int selected=-1;for(int i=0;i<count;i++){JSONObject item=sourceVersions.optJSONObject(i);labels[i]=item==null?"Version disponible":item.optString("label","Version disponible");if(item!=null&&mediaId.equals(item.optString("id")))selected=i;}presentDialog(new AlertDialog.Builder(this).setTitle("Qualité vidéo").setSingleChoiceItems(labels,selected,(dialogInterface,which)->{JSONObject item=sourceVersions.optJSONObject(which);dialogInterface.dismiss();if(!isPlaybackActive()||item==null||mediaId.equals(item.optString("id")))return;versionRequested=item.optString("id");versionPosition=(resumeApplied?streamOffsetMs+player.getCurrentPosition():resumeMs)/1000.0;versionPaused=!player.getPlayWhenReady();saveProgress();finish();}).setNegativeButton("Fermer",null).create());}
  /**
   * The button is enabled only once the source metadata lists subtitle tracks; this method never
   * disables it.
   */
  private void updateSubtitleButton(){if(!isPlaybackActive())return;View button=playerView.findViewById(androidx.media3.ui.R.id.exo_subtitle); if(button==null||sourceSubtitleTracks.length()==0)return;button.setEnabled(true);button.setAlpha(1f);button.setContentDescription("Choisir les sous-titres");}
  /**
   * Row 0 switches to forced-only mode and the rest map to choices at which-1. The current row is
   * checked only in full mode, matching either the requested source index or a selected in-stream
   * track. A source track goes through server preparation. An in-stream track is selected
   * directly, and the generation bump discards any poll still running.
   */
  private void showSubtitleTracks(){if(!isPlaybackActive())return;List<SubtitleTrackMenu.Choice>choices=SubtitleTrackMenu.choices(sourceSubtitleTracks,player.getCurrentTracks()); if(choices.isEmpty()){showSubtitleNotice(tracksReady?"Aucune piste de sous-titres disponible.":"Chargement des sous-titres…");return;} String[] labels=new String[choices.size()+1];labels[0]="Dialogues désactivés — FR forcés uniquement";int selected=fullSubtitles?-1:0;for(int i=0;i<choices.size();i++){SubtitleTrackMenu.Choice choice=choices.get(i);labels[i+1]=choice.label;if(fullSubtitles&&subtitlesEnabled&&((choice.sourceIndex>=0&&choice.sourceIndex==requestedSubtitleIndex)||(choice.group!=null&&choice.group.isTrackSelected(choice.track))))selected=i+1;}presentDialog(new AlertDialog.Builder(this).setTitle("Sous-titres").setSingleChoiceItems(labels,selected,(dialogInterface,which)->{if(!isPlaybackActive()){dialogInterface.dismiss();return;}subtitleSelectionManual=true;if(which==0){applySubtitleMode(false);}else{SubtitleTrackMenu.Choice choice=choices.get(which-1);fullSubtitles=true;subtitlesEnabled=true;if(choice.sourceIndex>=0)prepareFrenchSubtitle(choice.sourceIndex);else{requestedSubtitleIndex=-1;subtitleGeneration++;player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setOverrideForType(new TrackSelectionOverride(choice.group.getMediaTrackGroup(),choice.track)).setTrackTypeDisabled(C.TRACK_TYPE_TEXT,false).build());}}dialogInterface.dismiss();}).setNegativeButton("Fermer",null).create());}
  /**
   * After a prepared WebVTT file is attached, the track list changes. This finds the supported
   * text track matching the requested index and selects it, unless it is already selected. It runs
   * only while the prepared index still equals the requested one and stops at the first match.
   */
  private void selectPreparedSubtitle(){if(!isPlaybackActive()||!subtitlesEnabled||subtitleUrlReady==null||preparedSubtitleIndex!=requestedSubtitleIndex)return;Tracks tracks=player.getCurrentTracks();for(Tracks.Group group:tracks.getGroups())if(group.getType()==C.TRACK_TYPE_TEXT)for(int i=0;i<group.length;i++)if(SubtitleTrackMenu.preparedTrack(group.getTrackFormat(i),requestedSubtitleIndex)&&group.isTrackSupported(i)){if(!group.isTrackSelected(i))player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(C.TRACK_TYPE_TEXT).setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(),i)).setTrackTypeDisabled(C.TRACK_TYPE_TEXT,false).build());return;}}
  /**
   * Row 2, normal speed, is preselected unless the current speed is within 0.01 of a listed value.
   */
  private void showPlaybackSpeed(){if(!isPlaybackActive())return;float[]speeds={.5f,.75f,1,1.25f,1.5f,2};int selected=2;for(int i=0;i<speeds.length;i++)if(Math.abs(player.getPlaybackParameters().speed-speeds[i])<.01f)selected=i;presentDialog(new AlertDialog.Builder(this).setTitle("Vitesse de lecture").setSingleChoiceItems(new String[]{"0,5×","0,75×","Normal","1,25×","1,5×","2×"},selected,(dialogInterface,which)->{if(isPlaybackActive())player.setPlaybackSpeed(speeds[which]);dialogInterface.dismiss();}).setNegativeButton("Annuler",null).create());}
  /**
   * dialogCount counts open dialogs. A timeout of 0 keeps the controller on screen while any is
   * open, and the 4 s timeout and focus return only after the last one closes. Clearing
   * audioDialog on dismiss stops refreshAudioMenu from updating a closed list.
   */
  private void presentDialog(AlertDialog dialog){dialogCount++;playerView.setControllerShowTimeoutMs(0);playerView.showController();dialog.setOnDismissListener(dismissed->{dialogCount=Math.max(0,dialogCount-1);if(audioDialog==dialog){audioDialog=null;audioAdapter=null;}if(isPlaybackActive()&&dialogCount==0){playerView.setControllerShowTimeoutMs(4_000);playerView.showController();playerView.requestFocus();FullscreenUi.apply(getWindow());}});dialog.show();}
  /**
   * The list starts empty and refreshAudioMenu fills it, now and on every track change while it
   * stays open. A tap on a row past the choices, the placeholder row, is ignored.
   */
  private void showAudioTracks(){if(!isPlaybackActive()||(audioDialog!=null&&audioDialog.isShowing()))return;audioAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_single_choice,new ArrayList<String>());presentDialog(audioDialog=new AlertDialog.Builder(this).setTitle("Audio").setSingleChoiceItems(audioAdapter,-1,(dialogInterface,which)->{if(which>=audioChoices.size())return;selectAudio(audioChoices.get(which));dialogInterface.dismiss();}).setNegativeButton("Fermer",null).create());refreshAudioMenu();}
  /**
   * The suffix marks choices that would need the HLS stream: not directly decodable, with a source
   * index, and not already the active HLS track. With no choices a single placeholder row shows
   * whether metadata is still loading. The checked row follows the choice flagged as selected.
   */
  private void refreshAudioMenu(){if(audioDialog==null||audioAdapter==null||!isPlaybackActive())return;audioChoices=AudioTrackMenu.choices(sourceAudioTracks,player.getCurrentTracks(),hlsFallback,hlsAudioIndex);audioAdapter.clear();int selected=-1;for(int i=0;i<audioChoices.size();i++){AudioTrackMenu.Choice choice=audioChoices.get(i);boolean compatible=!choice.direct()&&choice.sourceIndex>=0&&(!hlsFallback||!choice.selected);audioAdapter.add(choice.label+(compatible?" · Lecture compatible":""));if(choice.selected)selected=i;}if(audioChoices.isEmpty())audioAdapter.add(tracksReady?"Aucune piste audio disponible.":"Chargement des pistes audio…");audioAdapter.notifyDataSetChanged();audioDialog.getListView().clearChoices();if(selected>=0)audioDialog.getListView().setItemChecked(selected,true);}
  /**
   * A directly decodable track in direct mode is selected with an override, and its language and
   * index are remembered for later switches. A track without a source index, or a file without an
   * id, cannot be streamed through HLS and only shows a message. Any other choice restarts the HLS
   * stream with that audio index, keeping the play state, and does nothing if it is already
   * active.
   */
  private void selectAudio(AudioTrackMenu.Choice choice){if(!isPlaybackActive())return;if(casting){status.setText("Arrêtez Chromecast avant de changer la piste sur la TV.");return;}if(choice.direct()&&!hlsFallback){preferredAudioLanguage=AudioTrackMenu.language(choice.group.getTrackFormat(choice.track).language);selectedAudioIndex=choice.sourceIndex;if(choice.sourceIndex>=0)hlsAudioIndex=choice.sourceIndex;player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO,false).setOverrideForType(new TrackSelectionOverride(choice.group.getMediaTrackGroup(),choice.track)).build());return;}if(choice.sourceIndex<0||fileId.isEmpty()){status.setText("Cette piste n'est pas décodable sur cet appareil. Réessayez après le chargement des pistes.");return;}if(hlsFallback&&choice.sourceIndex==hlsAudioIndex)return;selectedAudioIndex=choice.sourceIndex;hlsAudioIndex=choice.sourceIndex;startHlsFallback(player.getPlayWhenReady());}
  /**
   * On TV, once metadata and an audio group are both present, checks whether the preferred source
   * track is directly decodable and switches to HLS if not. It stops at the first choice matching
   * hlsAudioIndex.
   */
  private void ensureTvAudio(){if(!Ui.tv(this)||!isPlaybackActive()||casting||hlsFallback||!tracksReady||sourceAudioTracks.length()==0)return;List<AudioTrackMenu.Choice>choices=AudioTrackMenu.choices(sourceAudioTracks,player.getCurrentTracks(),false,hlsAudioIndex);boolean hasAudioGroup=false;for(Tracks.Group group:player.getCurrentTracks().getGroups())if(group.getType()==C.TRACK_TYPE_AUDIO)hasAudioGroup=true;if(!hasAudioGroup)return;for(AudioTrackMenu.Choice choice:choices)if(choice.sourceIndex==hlsAudioIndex){if(!choice.direct())startHlsFallback(player.getPlayWhenReady());return;}}
  /**
   * Server progress is in seconds (125.6 becomes 125600 ms) and replaces resumeMs only with no
   * "startAt" extra, a value ahead of the local one, playback still under 5 s, and the direct
   * stream. If already READY it seeks now; otherwise the READY handler applies resumeMs.
   */
  private void loadRemoteProgress(){api.get("/api/user_sync.php?action=get_data&profileId="+profileId,(data,error)->{if(!isPlaybackActive())return;if(error!=null||data==null)return;JSONObject preferences=data.optJSONObject("preferences");if(preferences!=null)applyPreferences(preferences);JSONArray progress=data.optJSONArray("progress");if(progress==null)return;for(int i=0;i<progress.length();i++){JSONObject item=progress.optJSONObject(i);if(item!=null&&progressKey.equals(item.optString("key"))){long remoteMs=Math.round(item.optDouble("currentTime")*1000);if(!getIntent().hasExtra("startAt")&&remoteMs>resumeMs&&player.getCurrentPosition()<5000&&!hlsFallback){resumeMs=remoteMs;if(player.getPlaybackState()==Player.STATE_READY)player.seekTo(remoteMs);}return;}}});}
  /**
   * Audio "ja" maps to "jpn", "fr" to "fra", any other value to no preference. The subtitle mode
   * is left alone once the user has picked manually, and speeds outside 0.5–2 are ignored. When
   * the delay changes, cues are cleared and the current item is reloaded at the same position so
   * the media source factory applies the new delay.
   */
  private void applyPreferences(JSONObject preferences){if(!isPlaybackActive())return;String audio=preferences.optString(anime?"animeAudio":"standardAudio",anime?"ja":"fr");preferredAudioLanguage="ja".equals(audio)?"jpn":"fr".equals(audio)?"fra":"";boolean frenchSubtitles="fr".equals(preferences.optString(anime?"animeSubtitles":"standardSubtitles","off"));player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setPreferredAudioLanguage(preferredAudioLanguage).setPreferredTextLanguage("fra").build());if(!subtitleSelectionManual)applySubtitleMode(frenchSubtitles);float speed=(float)preferences.optDouble("playbackSpeed",1);if(speed>=.5f&&speed<=2)player.setPlaybackSpeed(speed);autoplayNext=preferences.optBoolean("autoplayNext",true);SubtitleAppearance.apply(playerView.getSubtitleView(),preferences);adjustableSubtitles.apply(preferences);if(subtitleTiming.setDelayMs(preferences.optLong("subtitleDelayMs",0))){adjustableSubtitles.setCues(Collections.emptyList());MediaItem current=player.getCurrentMediaItem();if(current!=null){long position=player.getCurrentPosition();boolean autoplay=player.getPlayWhenReady();player.setMediaItem(current,position);player.prepare();player.setPlayWhenReady(autoplay);}}}
  /**
   * The duration comes in seconds and is converted to ms. If no audio index was chosen yet, the
   * first track whose language code or label matches the preferred language sets hlsAudioIndex,
   * using its "index" field or else its array position. tracksReady is set even when the request
   * fails, so deferred HLS and cast work still runs afterwards.
   */
  private void loadDuration(){api.get("/api/media_tracks.php?id="+fileId,(data,error)->{if(!isPlaybackActive())return;if(error==null&&data!=null){verifiedDurationMs=Math.round(data.optDouble("duration")*1000);JSONArray subtitles=data.optJSONArray("subtitle_tracks");if(subtitles!=null)sourceSubtitleTracks=subtitles;if(requestedSubtitleIndex<0)applySubtitleMode(fullSubtitles);JSONArray audio=data.optJSONArray("audio_tracks");if(audio!=null)sourceAudioTracks=audio;if(audio!=null&&selectedAudioIndex<0&&!preferredAudioLanguage.isEmpty())for(int i=0;i<audio.length();i++){JSONObject item=audio.optJSONObject(i);if(item==null)continue;String language=item.optString("language").toLowerCase(Locale.ROOT);String label=item.optString("label").toLowerCase(Locale.ROOT);boolean french="fra".equals(preferredAudioLanguage)&&(language.startsWith("fr")||label.contains("français")||label.contains("french"));boolean japanese="jpn".equals(preferredAudioLanguage)&&(language.startsWith("ja")||label.contains("japonais")||label.contains("japanese"));if(french||japanese){hlsAudioIndex=item.optInt("index",i);break;}}}tracksReady=true;handler.post(this::updateSubtitleButton);refreshTimelineControls();refreshAudioMenu();if(pendingHlsFallback){pendingHlsFallback=false;startHlsFallback();}else ensureTvAudio();CastSession cast=pendingCastSession;if(cast!=null)startCasting(cast);});}
  private void showSubtitleNotice(String message){if(!isPlaybackActive())return;subtitleNotice.setText(message);subtitleNotice.setVisibility(View.VISIBLE);}
  /**
   * Full mode asks for the preferred track, forced mode for the preferred forced track. If none
   * exists, text is disabled and any pending poll is cancelled by the generation bump. A
   * missing-track notice appears only when full subtitles were requested and metadata is loaded.
   * An index already requested is not prepared again.
   */
  private void applySubtitleMode(boolean fullSubtitles){if(!isPlaybackActive())return;this.fullSubtitles=fullSubtitles;int index=fullSubtitles?SubtitleTrackMenu.preferred(sourceSubtitleTracks):SubtitleTrackMenu.preferredForced(sourceSubtitleTracks);if(index>=0){subtitlesEnabled=true;if(requestedSubtitleIndex!=index)prepareFrenchSubtitle(index);}else{subtitlesEnabled=false;requestedSubtitleIndex=-1;subtitleGeneration++;player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(C.TRACK_TYPE_TEXT).setTrackTypeDisabled(C.TRACK_TYPE_TEXT,true).build());subtitleNotice.setVisibility(View.GONE);if(fullSubtitles&&tracksReady)showSubtitleNotice("Pas de piste de sous-titres français dans ce fichier.");}}
  /**
   * A track already in the stream, with a non-null group, is selected directly and any side-loaded
   * state is cleared. Otherwise text stays off while the worker polls up to 40 times, 3 s apart,
   * stopping early if the worker closes, a newer request supersedes it, or the thread is
   * interrupted. 200 with status "ready" attaches on the main thread, any code other than 202
   * fails, and running out of attempts fails.
   */
  private void prepareFrenchSubtitle(int sourceIndex){if(!isPlaybackActive())return;requestedSubtitleIndex=sourceIndex;int generation=++subtitleGeneration;for(SubtitleTrackMenu.Choice choice:SubtitleTrackMenu.choices(sourceSubtitleTracks,player.getCurrentTracks()))if(choice.sourceIndex==sourceIndex&&choice.group!=null){subtitleUrlReady=null;preparedSubtitleIndex=-1;subtitleNotice.setVisibility(View.GONE);player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(C.TRACK_TYPE_TEXT).setOverrideForType(new TrackSelectionOverride(choice.group.getMediaTrackGroup(),choice.track)).setTrackTypeDisabled(C.TRACK_TYPE_TEXT,false).build());return;}
    // Polls the server (202 while converting) until the subtitle track is ready as WebVTT.
    player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(C.TRACK_TYPE_TEXT).setTrackTypeDisabled(C.TRACK_TYPE_TEXT,true).build());showSubtitleNotice("Préparation des sous-titres…");String endpoint="https://streaming.example/api/subtitles.php?id="+fileId+"&sub="+sourceIndex;subtitleWorker.execute(()->{for(int attempt=0;attempt<40&&!subtitleWorker.isClosed()&&generation==subtitleGeneration&&!Thread.currentThread().isInterrupted();attempt++){HttpURLConnection connection=null;try{connection=(HttpURLConnection)new URL(endpoint).openConnection();connection.setConnectTimeout(10_000);connection.setReadTimeout(15_000);connection.setRequestProperty("Accept","text/vtt");int code=connection.getResponseCode();if(code==200&&"ready".equals(connection.getHeaderField("X-Subtitle-Status"))){handler.post(()->{if(isPlaybackActive()&&generation==subtitleGeneration&&subtitlesEnabled)attachFrenchSubtitle(endpoint);});return;}if(code!=202){subtitlePreparationFailed(generation);return;}Thread.sleep(3_000);}catch(InterruptedException ignored){Thread.currentThread().interrupt();return;}catch(Exception error){if(subtitleWorker.isClosed())return;Log.w("StreamPlayer","Sous-titres français indisponibles",error);subtitlePreparationFailed(generation);return;}finally{if(connection!=null)connection.disconnect();}}subtitlePreparationFailed(generation);});}
  /**
   * The notice is shown only if this request is still the current one and subtitles are still on,
   * so a stale failure cannot override a newer choice.
   */
  private void subtitlePreparationFailed(int generation){handler.post(()->{if(isPlaybackActive()&&generation==subtitleGeneration&&subtitlesEnabled)showSubtitleNotice("Cette piste n’a pas pu être chargée. Choisissez une autre piste ou réessayez.");});}
  /**
   * Rebuilds the current item with the WebVTT file at the same position and play state. Items
   * without a local configuration are skipped. preparedSubtitleIndex is set so
   * selectPreparedSubtitle can pick the new track when the track list changes.
   */
  private void attachFrenchSubtitle(String endpoint){if(!isPlaybackActive())return;MediaItem current=player.getCurrentMediaItem();if(current==null||current.localConfiguration==null)return;subtitleUrlReady=endpoint;preparedSubtitleIndex=requestedSubtitleIndex;subtitleNotice.setVisibility(View.GONE);long position=player.getCurrentPosition();boolean playWhenReady=player.getPlayWhenReady();player.setMediaItem(current.buildUpon().setSubtitleConfigurations(Collections.singletonList(frenchSubtitle(endpoint))).build(),position);player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(C.TRACK_TYPE_TEXT).setTrackTypeDisabled(C.TRACK_TYPE_TEXT,false).build());player.prepare();player.setPlayWhenReady(playWhenReady);}
  /**
   * The label and language come from the metadata entry whose index equals preparedSubtitleIndex,
   * defaulting to full French dialogue. The URL carries the stream offset in whole seconds, 90000
   * ms becoming "&offset=90", matching where an HLS stream starts.
   */
  private MediaItem.SubtitleConfiguration frenchSubtitle(String endpoint){String label="Français — Dialogues complets";for(SubtitleTrackMenu.Choice choice:SubtitleTrackMenu.choices(sourceSubtitleTracks,Tracks.EMPTY))if(choice.sourceIndex==preparedSubtitleIndex)label=choice.label;String language="fra";for(int i=0;i<sourceSubtitleTracks.length();i++){JSONObject item=sourceSubtitleTracks.optJSONObject(i);if(item!=null&&item.optInt("index",i)==preparedSubtitleIndex)language=AudioTrackMenu.language(item.optString("language"));}return new MediaItem.SubtitleConfiguration.Builder(Uri.parse(endpoint+"&offset="+streamOffsetMs/1000)).setMimeType(MimeTypes.TEXT_VTT).setId("source-subtitle-"+preparedSubtitleIndex).setLabel(label).setLanguage(language).setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build();}
  /**
   * The position is absolute; while casting it is the receiver's position plus castOffsetMs.
   * Positions under 1 s are not saved. The duration uses verified metadata, else the player's;
   * unknown or shorter than the position gives 0, which still saves locally but skips the server
   * sync. A separate preference records when each key was last written. The sync reply is ignored.
   */
  private void saveProgress(){if(playbackClosed||player==null||isDestroyed()||player.getPlaybackState()==Player.STATE_IDLE)return;long position=Math.max(0,streamOffsetMs+player.getCurrentPosition());if(casting&&castContext!=null){CastSession session=castContext.getSessionManager().getCurrentCastSession();RemoteMediaClient remote=session==null?null:session.getRemoteMediaClient();if(remote!=null)lastCastPositionMs=castOffsetMs+Math.max(0,remote.getApproximateStreamPosition());position=lastCastPositionMs;}if(position<1000)return;long duration=verifiedDurationMs>0?verifiedDurationMs:player.getDuration();if(duration==C.TIME_UNSET||duration<position)duration=0;localProgress.edit().putLong(progressKey,position).apply();getSharedPreferences("watch_progress_updated",MODE_PRIVATE).edit().putLong(progressKey,System.currentTimeMillis()).apply();if(api.hasSession()&&duration>0){JSONObject item=new JSONObject();JSONObject body=new JSONObject();try{item.put("key",progressKey).put("catalogId",mediaId).put("title",title).put("episodeTitle",episodeTitle).put("cover",cover).put("currentTime",position/1000.0).put("duration",duration/1000.0).put("type",kind);if("serie".equals(kind))item.put("season",season).put("episode",episode);body.put("item",item).put("profileId",profileId);}catch(Exception ignored){return;}api.post("/api/user_sync.php?action=sync_progress",body,(ignored,ignoredError)->{});}}
  /**
   * pausedForLifecycle remembers only local playback that was running, so onResume restarts
   * exactly that.
   */
  @Override protected void onPause(){saveProgress();pausedForLifecycle=player!=null&&player.getPlayWhenReady()&&!casting;if(pausedForLifecycle)player.pause();super.onPause();}
  /**
   * Every exit returns these extras, including the early return in onCreate, where all fields
   * still hold their defaults. The error code is added only when an error occurred, with a
   * "MEDIA3_" prefix. The version fields are sent only when a version was chosen.
   */
  @Override public void finish(){Intent result=new Intent();try{JSONObject diagnostic=new JSONObject().put("width",videoWidth).put("height",videoHeight).put("startupMs",startupMs);if(lastErrorCode!=0)diagnostic.put("errorCode","MEDIA3_"+lastErrorCode);result.putExtra("diagnostic",diagnostic.toString());}catch(Exception ignored){}result.putExtra("completed",completed).putExtra("nextRequested",nextRequested);result.putExtra("sagaRequested",sagaRequested);if(versionRequested!=null)result.putExtra("versionRequested",versionRequested).putExtra("position",versionPosition).putExtra("paused",versionPaused);setResult(RESULT_OK,result);super.finish();}
  /**
   * Local playback restarts only if onPause stopped it and no cast began meanwhile.
   */
  @Override protected void onResume(){super.onResume();FullscreenUi.apply(getWindow());if(pausedForLifecycle&&player!=null&&!casting){pausedForLifecycle=false;player.play();}}
  @Override public void onWindowFocusChanged(boolean hasFocus){super.onWindowFocusChanged(hasFocus);if(hasFocus)FullscreenUi.apply(getWindow());}
  /**
   * playbackClosed is set first so any late callback sees playback as inactive. Removing all
   * handler messages drops progressTick and posted subtitle work, and closing the worker ends the
   * polling loop. The player is detached from the view before release.
   */
  @Override protected void onDestroy(){playbackClosed=true;handler.removeCallbacksAndMessages(null);subtitleWorker.close();if(castListenerRegistered&&castContext!=null)castContext.getSessionManager().removeSessionManagerListener(castListener,CastSession.class);if(player!=null){playerView.setPlayer(null);player.release();player=null;}timelinePlayer=null;super.onDestroy();}
  /**
   * False after close, during finish, after destroy, or before the player exists; most entry
   * points return early when it is false.
   */
  private boolean isPlaybackActive(){return !playbackClosed&&!isFinishing()&&!isDestroyed()&&player!=null;}
  /**
   * A new or resumed session is adopted or started. Ending and suspension save the cast position.
   * An ended session clears any parked session and returns to local playback, and a failed resume
   * also returns to local playback.
   */
  private final SessionManagerListener<CastSession> castListener=new SessionManagerListener<CastSession>(){@Override public void onSessionStarting(CastSession session){}@Override public void onSessionStarted(CastSession session,String sessionId){startCasting(session);}@Override public void onSessionStartFailed(CastSession session,int errorCode){if(!isPlaybackActive())return;status.setText("Connexion Chromecast impossible.");}@Override public void onSessionEnding(CastSession session){saveProgress();}@Override public void onSessionEnded(CastSession session,int errorCode){pendingCastSession=null;stopCasting();}@Override public void onSessionResumed(CastSession session,boolean wasSuspended){attachOrStartCast(session);}@Override public void onSessionResumeFailed(CastSession session,int errorCode){stopCasting();}@Override public void onSessionSuspended(CastSession session,int reason){saveProgress();}@Override public void onSessionResuming(CastSession session,String sessionId){}};
}
