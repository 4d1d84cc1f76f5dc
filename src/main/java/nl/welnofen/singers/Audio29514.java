/*
 * Drives a list screen for one fixed playlist of tracks. It builds the playlist, or loads or
 * expands it through Audio29514_PlaylistManager, shows it in a PlaylistAdapter, and controls
 * playback by sending play, pause, stop, next and previous intents to AudioService. Three
 * broadcast receivers are registered in onStart and unregistered in onStop; two of them feed
 * service state, seek position and playlist results back through fields such as playlist,
 * audioService, seekBar and statusText. Shuffle and repeat modes persist in the shared preferences
 * named nl.welnofen.singers.AudioActivity and are applied to both the local playlist and the
 * service. Context menu actions set ringtones, share, manage the cache and fetch track info for
 * dialogs.
 */
package nl.welnofen.singers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;

public class Audio29514 extends SherlockListActivity implements View.OnClickListener {
   private static boolean debugEnabled;

   static {
      debugEnabled = true;
   }

   /**
    * Shared by all instances; onCreate asks it whether the action bar should use home-as-up for
    * the classic style.
    */
   private static HomeAsUpPolicy themeHelper;

   static {
      themeHelper = new HomeAsUpPolicy();
   }

   /**
    * Non-null exactly while registered: onStart creates and registers it only when it is null, and
    * onStop unregisters and clears it, so a repeated onStart never registers twice. audioReceiver
    * and ringtoneReceiver follow the same rule.
    */
   private Audio29514$PlaylistManagerReceiver playlistReceiver;
   /**
    * At most one cache refresh task is held: startCacheRefreshTask cancels the previous one before
    * replacing it, and onStop cancels and clears it.
    */
   private CacheRefreshTask infoTask;
   /**
    * Content view of dialog 2, inflated once in onCreateDialog; onPrepareDialog fills it and
    * onSaveInstanceState reads its scroll offset.
    */
   private View trackInfoView;
   /**
    * Vertical scroll of the track-info scroll view, captured in onSaveInstanceState and read back
    * in onCreate with a default of 0.
    */
   int trackInfoScrollY;
   /**
    * The trackInfo texts are what dialog 2 shows. setTrackInfo fills them, and they survive
    * recreation through the saved bundle under the keys TrackInfoTitle, TrackInfoAlbum,
    * TrackInfoArtist, TrackInfoYear, TrackInfoShoutcast and TrackInfoDescription.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched. Context menu group 6 sets it before showing dialog 3, it is
    * saved under GettingTrackInfo, and it is cleared once a result or failure comes back.
    */
   AudioItem trackInfoItem;
   /**
    * Loader currently fetching data for dialog 3; onDestroy cancels it with interruption.
    */
   Cancellable trackInfoTask;
   /**
    * isNewHtml compares a stream URI against this value, and a match makes dialog 3 skip the
    * stream loader and show empty metadata. It is restored from and saved under LastBad7Html, and
    * being volatile, a write from another thread is seen by the next read.
    */
   volatile String lastBadHtml;
   /**
    * True when the track resources form a playlist that the playlist manager loads or expands,
    * rather than one built directly in onCreate. It gates the save in onStop and the reload in
    * onRestart.
    */
   private boolean playlistExpandable;
   /**
    * When set, the next refreshListAdapter that has a playlist and a service may start track 0,
    * and then clears the flag.
    */
   boolean needsListRefresh;
   /**
    * Set by onRetainNonConfigurationInstance during a configuration change, and cleared again in
    * onPause.
    */
   private boolean retainingConfig;
   /**
    * Scroll state of the list, carried from onRestoreInstanceState to onResume and then dropped so
    * it is applied once.
    */
   private Parcelable listState;
   /**
    * Refresh item of the options menu. It is null before the menu exists or when the refresh item
    * is removed, and while it is null a spinner request is only remembered in progressShowing.
    */
   private MenuItem refreshMenuItem;
   /**
    * Pending request to show the refresh spinner once refreshMenuItem exists; onCreateOptionsMenu
    * acts on it, and it is saved as StartProgressWhenActionReady.
    */
   private boolean progressShowing;
   /**
    * Whether the options menu keeps its refresh item; expandable playlists turn it on.
    */
   private boolean needRefreshAction;
   /**
    * Whether dialog 2 is showing track info. onPrepareDialog fills the view only while it is set,
    * and on recreation it makes onCreate request the playlist with a max age of 0.
    */
   boolean showingTrackInfo;
   /**
    * Added to list positions to get playlist indices in clicks and context menus. At its default
    * of 0, list row 3 is playlist index 3.
    */
   private int listOffset;
   /**
    * Playlist shown in the list. onCreate builds it directly when the playlist is not expandable;
    * otherwise PlaylistManagerReceiver replaces it on load or expand. Until then it is null, and
    * many methods check for that.
    */
   Playlist playlist;
   DownloadTask pendingLoader;
   /**
    * Cached seek bar view. updateSeekBar looks it up again on each call, other callers look it up
    * only when it is null, and onStop clears it.
    */
   SeekBar seekBar;

   /**
    * The title is stored in statusText even when no view exists yet, so it survives in the saved
    * bundle. The view is looked up lazily and cached; playTrackAt and onStop drop the cache so the
    * next call finds the view again.
    */
   final void setTrackTitle(String title) {
      this.statusText = title;
      if (this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if (this.trackTitleView != null) {
         this.trackTitleView.setText(title);
      }
   }
   /**
    * Looked up lazily by setCurrentTimeText. Until that has happened, stopTimeBlink does nothing.
    */
   TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageView backgroundImage;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Last title given to setTrackTitle. The receivers compare it with the no_track string to
    * decide whether to blank the title.
    */
   String statusText;
   /**
    * Player service used for all playback commands. It is null before binding and after onDestroy,
    * and most callers check for that.
    */
   AudioService audioService;
   private Audio29514$AudioServiceReceiver audioReceiver;
   /**
    * Marks the cache service as bound. tryStartCacheService binds it while this is false, and
    * onDestroy unbinds it only when this is true, then clears it.
    */
   boolean ready;
   /**
    * Cache service, or null. When it is null, cache actions fall back to starting
    * AudioCacheService with an intent.
    */
   AudioCacheService cacheService;
   private Audio29514$SetRingtoneReceiver ringtoneReceiver;
   /**
    * -1 until onCreate resolves the theme id through ActionBarHelper; it is also used to look up
    * the app name for share text.
    */
   int theme;
   private PlayerType playerType;
   /**
    * Reused by showMessage, so repeated messages go through one Toast instead of creating a new
    * one each time.
    */
   private Toast toast;
   /**
    * serviceConnected and binding together keep onStart and playTrackAt from binding the player
    * twice; onStop unbinds and resets both.
    */
   boolean serviceConnected;
   private boolean binding;
   /**
    * Feature switches for context menu entries and the share action; the constructor starts all
    * five as true.
    */
   private boolean ringtoneEnabled;
   private boolean notificationEnabled;
   private boolean alarmEnabled;
   private boolean shareEnabled;
   private boolean shareActionEnabled;
   boolean pendingRefresh;

   public Audio29514() {
      this.theme = -1;
      this.playerType = PlayerType.STREAM;
      this.toast = null;
      this.serviceConnected = false;
      this.binding = false;
      this.ringtoneEnabled = true;
      this.notificationEnabled = true;
      this.alarmEnabled = true;
      this.shareEnabled = true;
      this.shareActionEnabled = true;
      this.pendingRefresh = false;
      // The Handler binds to the thread that constructs the activity; loader results are posted
      // through it.
      this.handler = new Handler();
      // -1 means not read yet; onCreate replaces it with the display rotation.
      this.rotation = -1;
      this.playerConnection = new PlayerServiceConnection2(this);
      this.secondaryConnection = new CacheServiceConnection4(this);
      // Drives the blinking current time while paused. startTimeBlink starts it, and stopTimeBlink
      // stops it and makes the current-time view visible again.
      this.loadingIndicator = new ProgressTicker(new BlinkRunnable4(this));
      // updateSeekBar posts it on the seek bar one second later while the service is playing.
      this.seekUpdater = new ProgressUpdateRunnable2(this);
   }

   /**
    * Static wrapper so the helper classes format positions the same way updateSeekBar does.
    */
   static String formatTime(int millis) {
      return TimeFormatter.format(millis);
   }

   static boolean flagOnPosition() {
      return false;
   }

   static boolean flagOnCacheEvent() {
      return false;
   }

   /**
    * The clear helpers below let the helper classes reset the activity's track info state. Each
    * returns the value just set.
    */
   static int resetTrackInfoScrollY(Audio29514 audio) {
      audio.trackInfoScrollY = 0;
      return 0;
   }

   static AudioItem clearPendingItem(Audio29514 audio) {
      audio.trackInfoItem = null;
      return null;
   }

   static Cancellable clearTrackInfoTask(Audio29514 audio) {
      audio.trackInfoTask = null;
      return null;
   }

   static boolean clearInitialSelectionPending(Audio29514 audio) {
      audio.needsListRefresh = false;
      return false;
   }

   static DownloadTask clearPendingTask(Audio29514 audio) {
      audio.pendingLoader = null;
      return null;
   }

   /**
    * Binds the cache service on the first call. Once it is bound, the cache refresh task runs
    * again, which CacheServiceConnection4 also starts when the binding completes.
    */
   final void tryStartCacheService() {
      // While ready is false the service is bound with flag 1 (BIND_AUTO_CREATE), which creates it
      // if needed.
      if (!this.ready) {
         this.bindService(new Intent(AudioCacheService.START, null, this, AudioCacheService.class), this.secondaryConnection, 1);
      } else {
         this.startCacheRefreshTask();
      }
   }

   /**
    * Any earlier task is cancelled with interruption so only one refresh runs. The new task gets
    * this activity before execute, so audioActivity is in place when the task starts.
    */
   final void startCacheRefreshTask() {
      if (this.infoTask != null) {
         this.infoTask.cancel(true);
      }

      this.infoTask = new CacheRefreshTask();
      this.infoTask.audioActivity = this;
      this.infoTask.execute();
   }

   /**
    * Checks, in order, that external storage is mounted, that a playlist exists, that the index is
    * valid, and that the item is not a live stream. For type 1 it also needs a phone radio, and
    * each failure shows a long toast. On success the item, the playlist folder and the type go to
    * SetRingtoneService.
    */
   private void setAsRingtone(int position, int ringtoneType) {
      if ("mounted".equals(Environment.getExternalStorageState())) {
         if (this.playlist != null) {
            AudioItem item;
            if (this.playlist.isValidIndex(position)) {
               item = this.playlist.getItem(position);
            } else {
               item = null;
            }

            if (item != null) {
               if (item.getSource().isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.ringtoneTypeName(ringtoneType)}), 1).show();
               } else if (!this.hasPhoneRadio() && ringtoneType == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("nl.welnofen.singers.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                  intent.putExtra("nl.welnofen.singers.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  this.startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.ringtoneTypeName(ringtoneType)}), 1).show();
      }

   }

   /**
    * Asks the playlist manager to load the playlist file, passing maxAgeMillis as
    * MAX_AGE_MILLISECS. Callers pass 86400000 ms, which is 24 × 60 × 60 × 1000, one day, or 0.
    * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts.
    */
   private void requestPlaylistLoad(long maxAgeMillis) {
      Intent intent = new Intent("nl.welnofen.singers.Audio29514.PlaylistManager.action.LOAD", null, this, Audio29514_PlaylistManager.class);
      intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", "Audio29514_playlist.json");
      intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * Creates the PlaylistAdapter on the first call; later calls only swap its playlist, so the
    * list keeps one adapter. Nothing happens when listView is null.
    */
   void refreshListAdapter(ListView listView) {
      if (listView != null) {
         if (this.getListAdapter() == null) {
            this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio29514));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
            if (adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         // Restores the scroll that saveListPosition wrote to the activity's private preferences
         // as listIndex and listTop, defaulting to row 0 at offset 0.
         SharedPreferences preferences = this.getPreferences(0);
         if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            int listTop = preferences.getInt("listTop", 0);
            this.getListView().setSelectionFromTop(listIndex, listTop);
         }

         // A pending refresh starts track 0 only when the service is waiting to start, or is
         // active with another playlist. The flag is cleared either way, so this runs once.
         if (this.needsListRefresh && this.playlist != null && this.audioService != null) {
            boolean isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStartPending() || this.audioService.isActive() && !isServicePlaylist) {
               this.playTrackAt(0);
            }

            this.needsListRefresh = false;
         }

      }
   }

   /**
    * Builds dialog 2's texts from the item and optional stream metadata. Artist, album and year
    * are blanked, and the description always comes from the item.
    */
   void setTrackInfo(AudioItem item, TrackMetadata metadata) {
      // TrackMetadata.empty() is compared by identity and is handled like null: only the item
      // title is shown, with no stream block.
      if (metadata != null && metadata != TrackMetadata.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         // With a song title, the title becomes the item title, an empty line, then the song
         // title. For item Radio and song Tune that is Radio, a blank line, then Tune.
         if (metadata.getSongTitle().length() > 0) {
            this.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
         } else {
            this.trackInfoTitle = item.getTitle();
         }

         // Five lines: online when status is non-zero and offline otherwise, then current
         // listeners with the limit, peak listeners, max listeners and bitrate.
         this.trackInfoShoutcast = new StringBuilder()
               .append(metadata.getStatus() != 0 ? this.getString(R.string.metadata_status_online)
               : this.getString(R.string.metadata_status_offline)).append(lineSeparator)
               .append(this.getString(R.string.metadata_current_listeners,
               Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getListenerLimit()))).append(lineSeparator)
               .append(this.getString(R.string.metadata_peak_listeners,
               Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
               .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners())))
               .append(lineSeparator)
               .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
               .toString();
      } else {
         this.trackInfoTitle = item.getTitle();
         this.trackInfoShoutcast = "";
      }

      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.getDescription();
   }

   /**
    * Pending task and item are cleared first, so a save taken after this no longer records a fetch
    * in progress. The display is then posted to the handler made with the activity.
    */
   void showTrackInfoResult(AudioItem item, TrackMetadata metadata) {
      this.trackInfoTask = null;
      this.trackInfoItem = null;
      if (this.handler != null) {
         this.handler.post(new PlaybackStartRunnable(this, item, metadata));
      }

   }

   /**
    * SEQUENTIAL and any other mode besides SHUFFLE show the off icon.
    */
   private void updateShuffleIcon(PlaylistMode mode) {
      ImageView indicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if (indicator != null) {
         switch(mode) {
         case SEQUENTIAL:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            return;
         case SHUFFLE:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
            return;
         default:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
         }
      }

   }

   /**
    * Applies the mode to the local playlist, shuffling it for SHUFFLE, and then to the service's
    * playlist. It updates the icon, stores the mode under PLAYLIST_MODE and shows the message as a
    * toast. A null or empty message, as passed from the options menu, shows nothing.
    */
   private void setPlaylistMode(PlaylistMode mode, String message) {
      if (this.playlist != null) {
         this.playlist.setPlaylistMode(mode);
         if (mode == PlaylistMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist = null;
      if (this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      }

      if (servicePlaylist != null) {
         servicePlaylist.setPlaylistMode(mode);
         // A service playlist that deepEquals the local one is left as it is. Otherwise, or when
         // there is no local playlist, it gets its own shuffle.
         if (mode == PlaylistMode.SHUFFLE) {
            boolean reshuffle;
            if (this.playlist != null) {
               reshuffle = !servicePlaylist.deepEquals(this.playlist);
            } else {
               reshuffle = true;
            }

            if (reshuffle) {
               servicePlaylist.shuffle();
            }
         }
      }

      this.updateShuffleIcon(mode);
      SharedPreferences preferences = this.getSharedPreferences("nl.welnofen.singers.AudioActivity", 0);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit writes before returning, so a getPlaylistMode call right after reads the new
            // mode.
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showMessage(message);
      }

   }

   /**
    * OFF and any unexpected value show the off icon.
    */
   private void updateRepeatIcon(RepeatMode mode) {
      ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (indicator != null) {
         switch(mode) {
         case ALL_TRACKS:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
            return;
         case ONE_TRACK:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
            return;
         case OFF:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            return;
         default:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
         }
      }

   }

   /**
    * Unlike shuffle, repeat mode goes to the service itself, not to its playlist, as well as to
    * the local playlist. It is stored under REPEAT_MODE and shown as a toast when a message is
    * given.
    */
   private void setRepeatMode(RepeatMode mode, String message) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if (this.playlist != null) {
         this.playlist.setRepeatMode(mode);
      }

      this.updateRepeatIcon(mode);
      SharedPreferences preferences = this.getSharedPreferences("nl.welnofen.singers.AudioActivity", 0);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showMessage(message);
      }

   }

   /**
    * Pause is shown only when playing and when the service's playlist is this screen's, so
    * playback of another playlist shows play here. 0 is VISIBLE and 8 is GONE, so exactly one of
    * the two buttons is shown when both exist.
    */
   void updatePlayPauseVisibility(boolean playing) {
      boolean showPause = playing && this.isPlayingPlaylistTrack();
      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         if (showPause) {
            this.playButton.setVisibility(8);
         } else {
            this.playButton.setVisibility(0);
         }
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         if (showPause) {
            this.pauseButton.setVisibility(0);
         } else {
            this.pauseButton.setVisibility(8);
         }
      }

   }

   /**
    * A null argument never counts as new.
    */
   boolean isNewHtml(String html) {
      return html != null && !html.equals(this.lastBadHtml);
   }

   /**
    * True only with a cache service, a non-empty uri, and an existing file at the path the service
    * gives for that uri; it checks the disk, not any download in progress.
    */
   boolean isCached(String uri) {
      return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
   }

   /**
    * Selects the index on the local playlist, then, if the adapter has an item there and the
    * service is present, starts playback of it through the service. Starting the service as well
    * as binding keeps playback going after the activity unbinds in onStop.
    */
   void playTrackAt(int position) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(position);
      }

      // The list adapter is dereferenced without a null check, so refreshListAdapter must have set
      // it first.
      if ((AudioItem)this.getListAdapter().getItem(position) != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.prepare();
         this.audioService.setAutoResume(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("nl.welnofen.singers.extra.TRACK_INDEX", position);
         this.startService(intent);
         // Dropping the cached title view makes the next updateSeekBar rewrite the title from the
         // service.
         this.trackTitleView = null;
         // Without a connection the player is bound with the same intent; otherwise the seek bar
         // is refreshed at once.
         if (!this.serviceConnected) {
            this.binding = true;
            this.bindService(intent, this.playerConnection, 1);
         } else {
            this.updateSeekBar();
         }
      }
   }

   /**
    * Null or empty messages are ignored.
    */
   private void showMessage(String message) {
      if (message != null && message.length() > 0) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", 0);
         }

         if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
   void syncServicePlaylist(Playlist newPlaylist) {
      if (this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.checkState();
            // When the service's playlist is not the activity's current one but is the same
            // playlist, the new copy takes over the service's current track. It uses the service
            // playlist's index when its item matches the service's current item. Otherwise it
            // searches the new list for the playing item, first by item and then by uri.
            if (!servicePlaylist.sameAs(this.playlist)) {
               // A service playing a different playlist keeps it: the method returns before
               // setPlaylist.
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               // For example, if the service playlist is at index 4 and that item is the current
               // item, the new playlist's index is set to 4.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem playingItem = this.audioService.getCurrentItem();
                  if (playingItem != null) {
                     index = newPlaylist.indexOf(playingItem);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(playingItem.getUri());
                     }
                  } else {
                     index = -1;
                  }
               }

               // -1 or an index out of range leaves the new playlist's own current index.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // Runs whenever the service has a playlist, including when sameAs skipped the index
            // search.
            newPlaylist.setPlayerState(this.audioService.getState());
         }

         // Also reached when the service had no playlist, so a service without a playlist receives
         // the new one.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.prepare();
      }
   }

   /**
    * Maps the type codes used here to display names: 1 for ringtone, 2 for notification sound and
    * 4 for alarm sound. Any other code throws, so callers must pass one of these three.
    */
   private String ringtoneTypeName(int ringtoneType) {
      String name;
      switch(ringtoneType) {
      case 1:
         name = this.getString(R.string.ringtone);
         break;
      case 2:
         name = this.getString(R.string.notification_sound);
         break;
      case 4:
         name = this.getString(R.string.alarm_sound);
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return name;
   }

   private void setTotalTimeText(String text) {
      if (this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if (this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }

   }
   final void setCurrentTimeText(String text) {
      if (this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if (this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }
   }

   /**
    * Publishes a playlist descriptor as the manager's current playlist, then asks the manager to
    * expand it from the four track resource arrays and save the result. The refresh spinner shows
    * until PLAYLIST_EXPANDED, or an ERROR_EXPANDING error, hides it.
    */
   final void expandPlaylist() {
      Intent intent = new Intent("nl.welnofen.singers.Audio29514.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio29514_PlaylistManager.class);
      // The descriptor carries the fixed id, the stored shuffle and repeat modes, and this class's
      // name as owner. A null result shows a toast and redraws the list with the existing
      // playlist.
      Playlist expanded = new PlaylistExpander(this).setId("Audio29514/playlist_272975_266178_29514").setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwner(this.getClass().getName()).build();
      if (expanded != null) {
         Audio29514_PlaylistManager.setCurrentPlaylist(expanded);
         intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILES_RES_ID", R.array.Audio29514_track_files);
         intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio29514_track_titles);
         intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio29514_track_descriptions);
         intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio29514_track_types);
         intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", "Audio29514_playlist.json");
         intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
         this.startService(intent);
         this.showRefreshProgress();
      } else {
         Toast.makeText(this, R.string.unable_to_expand_playlist, 1).show();
         this.refreshListAdapter(this.getListView());
      }

   }

   /**
    * Reads REPEAT_MODE, defaulting to OFF when nothing is stored. valueOf throws on a stored name
    * that is not a RepeatMode constant.
    */
   final RepeatMode getRepeatMode() {
      RepeatMode mode = null;
      SharedPreferences preferences = this.getSharedPreferences("nl.welnofen.singers.AudioActivity", 0);
      if (preferences != null) {
         mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
      }

      // valueOf never yields null, so this fallback to the playlist, then the service, then OFF
      // runs only if getSharedPreferences returned null.
      if (mode == null) {
         if (this.playlist != null) {
            mode = this.playlist.getRepeatMode();
         } else if (this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * Same scheme as getRepeatMode: reads PLAYLIST_MODE with SEQUENTIAL as the default, and the
    * fallback runs only without a preferences object.
    */
   final PlaylistMode getPlaylistMode() {
      PlaylistMode mode = null;
      SharedPreferences preferences = this.getSharedPreferences("nl.welnofen.singers.AudioActivity", 0);
      if (preferences != null) {
         mode = PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
      }

      if (mode == null) {
         if (this.playlist != null) {
            mode = this.playlist.getPlaylistMode();
         } else if (this.audioService != null) {
            mode = this.audioService.getPlaylistMode();
         } else {
            mode = PlaylistMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Records the first visible row and its pixel offset, or 0 when there are no children, so
    * refreshListAdapter can restore the scroll. For example, row 7 scrolled 12 px up stores
    * listIndex 7 and listTop -12. With a playlist it also stores the player state and current
    * index.
    */
   private void saveListPosition() {
      int firstVisiblePosition = this.getListView().getFirstVisiblePosition();
      View firstChild = this.getListView().getChildAt(0);
      int top = 0;
      if (firstChild != null) {
         top = firstChild.getTop();
      }

      SharedPreferences preferences = this.getPreferences(0);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putInt("listIndex", firstVisiblePosition);
            editor.putInt("listTop", top);
            if (this.playlist != null) {
               editor.putString("playerState", this.playlist.getPlayerState().name());
               editor.putInt("currentTrack", this.playlist.getCurrentIndex());
            }

            editor.commit();
         }
      }

   }

   /**
    * True when the service's playlist is the same playlist as this screen's, whatever the player
    * state; false while either is null. Receivers and buttons use it to decide whether the service
    * is acting for this screen.
    */
   final boolean isPlayingPlaylistTrack() {
      boolean result = false;
      if (this.audioService != null && this.playlist != null) {
         result = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
      }

      return result;
   }

   /**
    * Does nothing until currentTimeView has been looked up, so an early call leaves the ticker
    * untouched.
    */
   void stopTimeBlink() {
      if (this.loadingIndicator != null && this.currentTimeView != null) {
         this.loadingIndicator.stop();
         this.currentTimeView.setVisibility(0);
      }
   }

   /**
    * A missing TelephonyManager counts as having a radio. Otherwise phone type 0 (PHONE_TYPE_NONE)
    * means no radio.
    */
   private boolean hasPhoneRadio() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
      return telephonyManager == null || telephonyManager.getPhoneType() != 0;
   }

   /**
    * Prefers what the service is playing: the listening_to text around a now-playing title other
    * than no_track, followed by the item's uri when it can be shared.
    */
   private Intent createShareIntent() {
      String text = "";
      if (this.audioService != null && this.audioService.hasTrack()) {
         String nowPlaying = this.audioService.getNowPlayingText();
         if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
            text = this.getString(R.string.listening_to, new Object[]{nowPlaying});
         }

         AudioItem item = this.audioService.getCurrentItem();
         if (item != null && item.hasShareableUri()) {
            if (text.length() > 0) {
               text = text + " ";
            }

            text = text + item.getUri();
         }
      } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
         text = this.describeTrack(this.playlist.getCurrentItem());
      }

      // When neither branch produced text, the share text becomes listening_to with the app name.
      String shareText = text.length() == 0 ? this.getString(R.string.listening_to, new Object[]{ActionBarHelper.getAppName(this, this.theme)}) : text;

      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      return intent;
   }

   /**
    * Builds Title (artist, album, year) from only the non-empty parts, and appends the uri when it
    * can be shared. For example, title Song, no artist, album A and year 1999 give Song (A, 1999).
    * An item with no title falls back to its uri, a null item gives empty text, and the result is
    * always wrapped in listening_to.
    */
   private String describeTrack(AudioItem item) {
      String text;
      if (item != null) {
         text = item.getTitle();
         if (text != null && text.length() > 0) {
            String artist = item.getArtist();
            String album = item.getAlbum();
            String year = item.getYear();
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The parentheses are added only when at least one of artist, album or year is
            // non-empty; a title alone stays bare.
            if (hasArtist || hasAlbum || hasYear) {
               String details = text + " (";
               if (hasArtist) {
                  details = details + artist;
                  if (hasAlbum) {
                     details = details + ", " + album;
                  }

                  if (hasYear) {
                     details = details + ", " + year;
                  }
               } else if (hasAlbum) {
                  details = details + album;
                  if (hasYear) {
                     details = details + ", " + year;
                  }
               } else if (hasYear) {
                  details = details + year;
               }

               text = details + ")";
            }

            if (item.hasShareableUri()) {
               if (text.length() > 0) {
                  text = text + " ";
               }

               text = text + item.getUri();
            }
         } else {
            // An item with no title and no uri is described by an empty string.
            String uri = item.getUri();
            if (uri != null && uri.length() > 0) {
               text = item.getUri();
            } else {
               text = "";
            }
         }
      } else {
         text = "";
      }

      return this.getString(R.string.listening_to, new Object[]{text});
   }

   /**
    * With the menu item present, the spinner shows at once and the pending flag is cleared. Before
    * the options menu exists, it only sets progressShowing, which onCreateOptionsMenu turns into
    * the spinner.
    */
   private void showRefreshProgress() {
      if (this.refreshMenuItem != null) {
         this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
         this.progressShowing = false;
      } else {
         this.progressShowing = true;
      }

   }

   /**
    * Resets only the progress and the current-time text; enabled state, max and total time are
    * left as they are.
    */
   void resetSeekBar() {
      if (this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if (this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTimeText("0:00");
   }

   /**
    * Also clears the pending flag, so a spinner requested before the menu existed is not shown
    * later.
    */
   final void hideRefreshProgress() {
      if (this.refreshMenuItem != null) {
         this.refreshMenuItem.setActionView((View)null);
      }

      this.progressShowing = false;
   }

   /**
    * Looks the seek bar up again on each call, because onStop clears the field. The bar is enabled
    * only for this screen's playlist; in any other case it is disabled and left as it is.
    */
   final void updateSeekBar() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         if (this.audioService != null && this.isPlayingPlaylistTrack()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is filled in only while the cached title view is null, which is before
               // the first lookup or after playTrackAt or onStop dropped it.
               if (this.trackTitleView == null) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getPosition();
               if (position != -1) {
                  this.seekBar.setProgress(position);
                  this.setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTimeText("0:00");
               }

               int duration = this.audioService.getDuration();
               if (duration != -1) {
                  this.setTotalTimeText(TimeFormatter.format(duration));
               } else {
                  this.setTotalTimeText("0:00");
               }

               // While playing, seekUpdater runs one second later; a stopped or paused player gets
               // no further updates from here.
               if (this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.seekUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));
            this.updatePlayPauseVisibility(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
         }
      }

   }

   /**
    * The current playlist is published to the manager before the SAVE starts, because the intent
    * carries only the file name.
    */
   final void savePlaylist() {
      Intent intent = new Intent("nl.welnofen.singers.Audio29514.PlaylistManager.action.SAVE", null, this, Audio29514_PlaylistManager.class);
      intent.putExtra("nl.welnofen.singers.PlaylistManager.extra.FILENAME", "Audio29514_playlist.json");
      Audio29514_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   void startTimeBlink() {
      if (this.loadingIndicator != null) {
         this.loadingIndicator.start();
      }
   }

   /**
    * Both icons come from the stored preferences, not from the playlist or service.
    */
   void updateModeIcons() {
      this.updateShuffleIcon(this.getPlaylistMode());
      this.updateRepeatIcon(this.getRepeatMode());
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      ActivityLifecycleHelper.onBackPressed(this);
      super.onBackPressed();
   }

   /**
    * Routes the control bar's buttons and the shuffle and repeat boxes; a null view is ignored.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (this.audioService != null) {
               // Play hands this screen's playlist to the service and starts at its current index,
               // or at 0 without a playlist. So pressing play while another playlist is playing
               // switches the service to this one.
               this.audioService.setPlaylist(this.playlist);
               this.audioService.prepare();
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               intent.putExtra("nl.welnofen.singers.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               intent.putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
               this.startService(intent);
            }
         } else if (id == R.id.pause) {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
         } else if (id == R.id.stop) {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         } else if (id == R.id.prev) {
            // Prev and next drive the service only while it plays this playlist. Otherwise they
            // move the local selection and redraw the rows, or show a toast when there is no
            // playlist.
            if (this.isPlayingPlaylistTrack()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
               this.playlist.previous();
               BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
         } else if (id == R.id.next) {
            if (this.isPlayingPlaylistTrack()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
               this.playlist.next(AdvanceReason.MANUAL);
               BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
         } else if (id == R.id.indicator_shuffle_box) {
            // Toggles based on the stored mode, not on the playlist's own mode.
            if (this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
               this.setPlaylistMode(PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setPlaylistMode(PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat_box) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for the new
            // state.
            switch(this.getRepeatMode()) {
            case ALL_TRACKS:
               this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            case ONE_TRACK:
               this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case OFF:
               this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            default:
               break;
            }
         }

      }
   }

   /**
    * Item ids are list positions stored by onCreateContextMenu, and groups pick the action. Groups
    * 1 to 3 set ringtone, notification and alarm sounds (types 1, 2 and 4), 4 shares and 6 fetches
    * track info. Groups 11 to 13 download with or without autoplay, or cancel, 14 and 15 play, 16
    * and 17 pause or stop the current track, 18 rewinds and 19 deletes from the cache. Id -1 and
    * unknown groups go to the superclass.
    */
   @Override
   public boolean onContextItemSelected(android.view.MenuItem menuItem) {
      boolean handled = false;
      int itemId = menuItem.getItemId();
      if (itemId == -1) {
         handled = super.onContextItemSelected(menuItem);
      } else {
         // listOffset turns the stored list position into a playlist index, matching
         // onCreateContextMenu.
         int position = this.listOffset + itemId;
         switch(menuItem.getGroupId()) {
         case 1:
            handled = true;
            if (this.ringtoneEnabled) {
               this.setAsRingtone(position, 1);
            }
            break;
         case 2:
            handled = true;
            if (this.notificationEnabled) {
               this.setAsRingtone(position, 2);
            }
            break;
         case 3:
            handled = true;
            if (this.alarmEnabled) {
               this.setAsRingtone(position, 4);
            }
            break;
         case 4:
            handled = true;
            if (this.shareEnabled) {
               Intent shareIntent = null;
               if (this.playlist != null) {
                  AudioItem item = this.playlist.getItem(position);
                  if (item != null) {
                     String text = this.describeTrack(item);
                     if (text.length() == 0) {
                        text = this.getString(R.string.listening_to, new Object[]{ActionBarHelper.getAppName(this, this.theme)});
                     }

                     shareIntent = new Intent("android.intent.action.SEND");
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra("android.intent.extra.TEXT", text);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, 1).show();
               }

               if (shareIntent != null) {
                  this.startActivity(shareIntent);
               }
            }
            break;
         default:
            handled = super.onContextItemSelected(menuItem);
            break;
         case 6:
            handled = true;
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(position);
               if (item != null) {
                  item.getSource().isLiveStream();
                  // The item is stored before showDialog(3), because onPrepareDialog reads
                  // trackInfoItem to choose a loader.
                  this.trackInfoItem = item;
                  this.showDialog(3);
               }
            }
            break;
         case 11:
            handled = true;
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(position);
               // Live streams and items that cannot be cached are skipped without a message. A
               // bound cache service starts the download directly; otherwise a DOWNLOAD intent
               // starts AudioCacheService, with AUTOPLAY true here and false in group 12.
               if (item != null && item.isCacheable() && !item.getSource().isLiveStream()) {
                  if (this.cacheService != null) {
                     this.cacheService.startDownload(item.getUri(), false, true);
                  } else {
                     Intent intent = new Intent("nl.welnofen.singers.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("nl.welnofen.singers.extra.FROM_URI", item.getUri());
                     intent.putExtra("nl.welnofen.singers.extra.AUTOPLAY", true);
                     this.startService(intent);
                  }
               }
            }
            break;
         case 12:
            handled = true;
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(position);
               if (item != null && item.isCacheable() && !item.getSource().isLiveStream()) {
                  if (this.cacheService != null) {
                     this.cacheService.startDownload(item.getUri(), false, false);
                  } else {
                     Intent intent = new Intent("nl.welnofen.singers.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("nl.welnofen.singers.extra.FROM_URI", item.getUri());
                     intent.putExtra("nl.welnofen.singers.extra.AUTOPLAY", false);
                     this.startService(intent);
                  }
               }
            }
            break;
         case 13:
            handled = true;
            if (this.playlist != null && this.cacheService != null) {
               AudioItem item = this.playlist.getItem(position);
               if (item != null) {
                  this.cacheService.cancelDownload(item.getUri());
               }
            }
            break;
         case 14:
            handled = true;
            this.playTrackAt(position);
            break;
         case 15:
            handled = true;
            this.playTrackAt(position);
            break;
         case 16:
            handled = true;
            if (this.audioService != null && this.playlist != null) {
               // Acts only on the row the service is currently on within this same playlist; any
               // other row is ignored.
               if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                  this.audioService.prepare();
                  this.audioService.setAutoResume(false);
                  this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
               }
            }
            break;
         case 17:
            handled = true;
            if (this.audioService != null && this.playlist != null) {
               if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                  this.audioService.prepare();
                  this.audioService.setAutoResume(false);
                  this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
               }
            }
            break;
         case 18:
            handled = true;
            if (this.audioService != null && this.playlist != null) {
               boolean changed = false;
               // On the current track the player seeks to 0 and the cache's stored progress is
               // reset. On any other row only the cache progress is reset, which needs the cache
               // service. Rows are redrawn only when something changed.
               if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                  this.audioService.prepare();
                  this.audioService.setAutoResume(false);
                  this.audioService.seekTo(0);
                  if (this.cacheService != null) {
                     this.cacheService.setProgress(this.playlist.getItemUri(position), 0);
                  }

                  changed = true;
               } else if (this.cacheService != null) {
                  this.cacheService.setProgress(this.playlist.getItemUri(position), 0);
                  changed = true;
               }

               if (changed) {
                  BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case 19:
            handled = true;
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(position);
               if (item != null) {
                  // Deletes through the bound cache service when present, otherwise through a
                  // DELETE intent to AudioCacheService.
                  if (this.cacheService != null) {
                     this.cacheService.deleteFromCache(item.getUri());
                  } else {
                     Intent intent = new Intent("nl.welnofen.singers.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("nl.welnofen.singers.extra.FROM_URI", item.getUri());
                     this.startService(intent);
                  }
               }
            }
         }
      }

      return handled;
   }

   /**
    * Builds the screen, restores saved state, and starts getting the playlist; binding to services
    * and registering receivers waits for onStart.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.audio_list);
      // Inflates the music control bar into the stub and sets the title's text color. If inflation
      // returns nothing, the stub is hidden (8 is GONE).
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(-1);
         View controls = stub.inflate();
         if (controls != null) {
            TextView trackTitle = (TextView)controls.findViewById(R.id.track_title);
            if (trackTitle != null) {
               try {
                  trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
               } catch (IllegalArgumentException e) {
                  // keep the default text color
               }
            }
         } else {
            stub.setVisibility(8);
         }
      }

      // The buttons are looked up once here and reused later by updatePlayPauseVisibility.
      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      View shuffleBox = this.findViewById(R.id.indicator_shuffle_box);
      if (shuffleBox != null) {
         shuffleBox.setOnClickListener(this);
      }

      View repeatBox = this.findViewById(R.id.indicator_repeat_box);
      if (repeatBox != null) {
         repeatBox.setOnClickListener(this);
      }

      // The theme is resolved once per instance; -1 marks it as unresolved.
      if (this.theme == -1) {
         this.theme = ActionBarHelper.getThemeId(this);
      }

      ActionBar actionBar = this.getSupportActionBar();
      if (actionBar != null) {
         // The home-as-up decision comes from the shared themeHelper for the classic style.
         ActionBarHelper.configure(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
         ActionBarHelper.applyTheme(this, actionBar, this.theme);
      }

      ListView listView = this.getListView();
      // A long press on a row opens the menu built in onCreateContextMenu.
      this.registerForContextMenu(listView);
      this.backgroundImage = (ImageView)this.findViewById(R.id.background_image);
      if (this.backgroundImage != null) {
         ImageLoader.load(this.backgroundImage, this.getResources(), R.drawable.audio29514_background_image);
      }

      View frosting = this.findViewById(R.id.background_frosting);
      if (frosting != null) {
         frosting.setBackgroundColor(2134061875);
      }

      boolean restoringTrackInfo;
      // Reads back the state written by onSaveInstanceState.
      if (savedInstanceState != null) {
         boolean wasShowingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         String logMessage = "got mLastBad7Html: " + this.lastBadHtml;
         this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         // restoringTrackInfo is true when a fetch was in progress (GettingTrackInfo) or the info
         // dialog was showing.
         restoringTrackInfo = this.trackInfoItem != null ? true : wasShowingTrackInfo;
         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      this.needsListRefresh = false;
      // When the manager is idle, an expandable playlist is requested from the saved file. A
      // non-expandable one is built at once from the four resource arrays, with the fixed id and
      // the stored modes, and shown.
      if (!Audio29514_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio29514_track_types, R.array.Audio29514_track_files);
         if (this.playlistExpandable) {
            this.needRefreshAction = true;
            long maxAgeMillis;
            // Max age is 86400000 ms, one day, normally, and 0 when track info is showing or being
            // restored.
            if (!this.showingTrackInfo && !restoringTrackInfo) {
               maxAgeMillis = 86400000L;
            } else {
               maxAgeMillis = 0L;
            }

            this.requestPlaylistLoad(maxAgeMillis);
         } else {
            this.playlist = new PlaylistExpander(this).setId("Audio29514/playlist_272975_266178_29514").setTracks(this, R.array.Audio29514_track_files, R.array.Audio29514_track_titles, R.array.Audio29514_track_descriptions, R.array.Audio29514_track_types).setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwner(this.getClass().getName()).build();
            this.refreshListAdapter(listView);
         }
      } else {
         // While the manager is busy, the receiver registered in onStart handles its broadcasts. A
         // fresh start only computes the expandable flags, and a running expansion shows the
         // spinner.
         if (savedInstanceState == null) {
            this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio29514_track_types, R.array.Audio29514_track_files);
         }

         if (Audio29514_PlaylistManager.isExpanding(this)) {
            this.showRefreshProgress();
         }
      }

      // Stream 3 is AudioManager.STREAM_MUSIC, so volume keys adjust media volume on this screen.
      this.setVolumeControlStream(3);
      ActivityLifecycleHelper.setup(this, (LinearLayout)this.findViewById(R.id.contentLayout));
      ActivityHelper.init(this);
      // Records the display rotation at creation.
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if (display != null) {
         this.rotation = display.getRotation();
      }

   }

   /**
    * Builds the long-press menu only for a valid row. It adds track info (group 6) when the item
    * exists, ringtone only with a phone radio, then notification, alarm and share, each when its
    * switch is on.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, view, menuInfo);
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
      // The item id stored below is the raw list position; onContextItemSelected adds listOffset
      // again.
      int position = info.position + this.listOffset;
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.getTitle());
            menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // Ringtone needs both its switch and a phone radio, matching the check in setAsRingtone.
         if (this.ringtoneEnabled && this.hasPhoneRadio()) {
            menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
         }

         if (this.notificationEnabled) {
            menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (this.alarmEnabled) {
            menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (this.shareEnabled) {
            menu.add(4, info.position, 0, R.string.audio_context_menu_share);
         }
      }

   }

   /**
    * Dialog 0 is the about dialog. Dialog 2 is the track-info dialog, whose inflated view is kept
    * in trackInfoView. Dialog 3 is an indeterminate progress dialog whose cancel goes to
    * TaskCancelListener. Id 1 and any other id use the superclass. The framework reuses created
    * dialogs, so onPrepareDialog refreshes their contents each time they are shown.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
      case 0:
         dialog = AboutDialogFactory.createAboutDialog(this);
         break;
      case 1:
      default:
         dialog = super.onCreateDialog(id);
         break;
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogDismissClickListener(this)).setOnCancelListener(new DialogDismissCancelListener(this)).create();
         break;
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new TaskCancelListener(this));
      }

      return dialog;
   }

   /**
    * The refresh item is kept only when needRefreshAction is set, and a spinner requested before
    * the menu existed is shown now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getSupportMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (this.shareActionEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
            if (provider != null) {
               provider.setShareHistoryFileName("share_history.xml");
               // The share intent is built when the menu is created, so it describes the track
               // playing at that moment.
               provider.setShareIntent(this.createShareIntent());
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      inflater.inflate(R.menu.default_options_menu, menu);
      // refreshMenuItem is null whenever the refresh item is removed, which makes later spinner
      // requests only set the flag.
      if (this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (this.progressShowing) {
            this.showRefreshProgress();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menu);
   }

   /**
    * Cancels a pending track-info load and drops the service reference. The player connection is
    * already unbound in onStop; only the cache service is unbound here.
    */
   @Override
   protected void onDestroy() {
      ActivityLifecycleHelper.onDestroy(this);
      super.onDestroy();
      if (this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.trackInfoItem = null;
      this.audioService = null;
      // Unbinds only when bound, since unbinding a connection that is not bound throws.
      if (this.ready) {
         this.unbindService(this.secondaryConnection);
         this.ready = false;
      }

      // The background's drawables are released so the destroyed view no longer holds them.
      if (this.backgroundImage != null) {
         this.backgroundImage.setImageDrawable(null);
         this.backgroundImage.setBackgroundDrawable(null);
         this.backgroundImage = null;
      }

   }

   /**
    * Tapping a row plays it; negative indices are ignored.
    */
   @Override
   protected void onListItemClick(ListView listView, View view, int position, long id) {
      int trackIndex = this.listOffset + position;
      if (trackIndex >= 0) {
         this.playTrackAt(trackIndex);
      }

      super.onListItemClick(listView, view, position, id);
   }

   /**
    * Shuffle items never set handled, so after applying the mode they still pass to
    * ActionBarHelper and the superclass. Repeat items need a playlist, and report handled only
    * when one exists.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch(item.getItemId()) {
      case R.id.stop:
         if (this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }

         handled = true;
         break;
      case R.id.refresh:
         // The scroll position is saved before expanding, so refreshListAdapter can return to it
         // when the new playlist arrives.
         this.saveListPosition();
         this.expandPlaylist();
         handled = true;
         break;
      case R.id.share:
         this.startActivity(this.createShareIntent());
         handled = true;
         break;
      case R.id.shuffle_mode_on:
         this.setPlaylistMode(PlaylistMode.SHUFFLE, null);
         break;
      case R.id.shuffle_mode_off:
         this.setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
         break;
      case R.id.repeat_mode_off:
         if (this.playlist != null) {
            this.setRepeatMode(RepeatMode.OFF, null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_single:
         if (this.playlist != null) {
            this.setRepeatMode(RepeatMode.ONE_TRACK, null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_all:
         if (this.playlist != null) {
            this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
            handled = true;
         }
         break;
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, 1).show();
         handled = true;
      }

      return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
   }

   /**
    * Saves the scroll position and playback index on each pause, so refreshListAdapter restores
    * them on return.
    */
   @Override
   protected void onPause() {
      ActivityLifecycleHelper.onPause(this);
      super.onPause();
      this.saveListPosition();
      this.retainingConfig = false;
   }

   /**
    * Dialog 2 shows the stored track-info texts; dialog 3 starts the loader that produces them.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
         // Fills the dialog only while showingTrackInfo is set. Each section's heading, divider
         // and text become visible together when its text is non-empty, and GONE together
         // otherwise.
         if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  titleText.setText(this.trackInfoTitle);
               } else {
                  titleText.setText(this.getString(R.string.track_has_no_title));
               }
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // Artist, album and year are blanked by setTrackInfo, so these sections are hidden
            // unless restored text is present.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(0);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(0);
               }

               if (artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(0);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(8);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(8);
               }

               if (artistText != null) {
                  artistText.setVisibility(8);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(0);
               }

               if (albumLine != null) {
                  albumLine.setVisibility(0);
               }

               if (albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(0);
               }
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(8);
               }

               if (albumLine != null) {
                  albumLine.setVisibility(8);
               }

               if (albumText != null) {
                  albumText.setVisibility(8);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(0);
               }

               if (yearLine != null) {
                  yearLine.setVisibility(0);
               }

               if (yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(0);
               }
            } else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(8);
               }

               if (yearLine != null) {
                  yearLine.setVisibility(8);
               }

               if (yearText != null) {
                  yearText.setVisibility(8);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(0);
               }

               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(0);
               }

               if (shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(0);
               }
            } else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(8);
               }

               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(8);
               }

               if (shoutcastText != null) {
                  shoutcastText.setVisibility(8);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(0);
               }

               if (descriptionLine != null) {
                  descriptionLine.setVisibility(0);
               }

               if (descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(0);
                  // The saved scroll offset is applied by a runnable posted to the scroll view
                  // after the description text is set.
                  ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new ScrollToPositionRunnable(this, scrollView));
                  }
               }
            } else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(8);
               }

               if (descriptionLine != null) {
                  descriptionLine.setVisibility(8);
               }

               if (descriptionText != null) {
                  descriptionText.setVisibility(8);
               }
            }
         }
      } else if (id == 3) {
         // Chooses a loader for trackInfoItem, and keeps each loader in trackInfoTask so onDestroy
         // can cancel it.
         AudioItem item = this.trackInfoItem;
         if (item != null) {
            if (item.getSource().isLiveStream()) {
               // A live stream uses RingtoneLoader on its uri unless isNewHtml rejects it, in
               // which case empty metadata is shown at once.
               if (this.isNewHtml(item.getUri())) {
                  this.trackInfoItem = item;
                  PlaybackListener listener = new PlaybackListener(this, item);
                  RingtoneLoader loader = new RingtoneLoader(listener);
                  this.trackInfoTask = loader;
                  loader.execute(new String[]{item.getUri()});
               } else {
                  this.showTrackInfoResult(item, TrackMetadata.empty());
               }
            } else {
               this.trackInfoItem = item;
               TrackInfoLoadListener listener = new TrackInfoLoadListener(this, item);
               // Assets are opened from the app's assets and read by MetadataLoader; other tracks
               // use StreamInfoLoader on the uri.
               if (item.isAsset()) {
                  MetadataLoader loader = new MetadataLoader(listener);
                  this.trackInfoTask = loader;
                  try {
                     String fileName = item.getUri();
                     String folder = this.playlist != null ? this.playlist.getFolder() : null;
                     // With folder music and file a.mp3 the path is music/a.mp3; a null or empty
                     // folder uses the bare file name.
                     String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                     loader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                  } catch (IOException e) {
                     // If the asset cannot be opened, the pending state is cleared and
                     // TrackInfoRunnable is posted for the item instead of a loader result.
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.trackInfoItem = null;
                     if (this.handler != null) {
                        this.handler.post(new TrackInfoRunnable(this, item));
                     }
                  }
               } else {
                  StreamInfoLoader loader = new StreamInfoLoader(listener);
                  this.trackInfoTask = loader;
                  loader.execute(new String[]{item.getUri()});
               }
            }
         } else if (this.handler != null) {
            // With no item to fetch, an error runnable is posted.
            this.handler.post(new ShowTrackInfoErrorRunnable(this));
         }
      }

   }

   /**
    * Checks the submenu entries that match the stored modes each time the menu is shown.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu shuffleMenu = shuffleItem.getSubMenu();
         if (shuffleMenu != null) {
            int checkedId;
            if (this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
               checkedId = R.id.shuffle_mode_off;
            } else {
               checkedId = R.id.shuffle_mode_on;
            }

            MenuItem checkedItem = shuffleMenu.findItem(checkedId);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu repeatMenu = repeatItem.getSubMenu();
         if (repeatMenu != null) {
            RepeatMode mode = this.getRepeatMode();
            int checkedId;
            switch(mode) {
            case ALL_TRACKS:
               checkedId = R.id.repeat_mode_all;
               break;
            case ONE_TRACK:
               checkedId = R.id.repeat_mode_single;
               break;
            case OFF:
               checkedId = R.id.repeat_mode_off;
               break;
            default:
               checkedId = R.id.repeat_mode_off;
            }

            MenuItem checkedItem = repeatMenu.findItem(checkedId);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * For expandable playlists it acts on the manager's last status: EXPANDED expands again, and
    * SAVED reloads the file with a one-day max age. Any other status does nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         ActivityLifecycleHelper.onRestart();
         PlaylistStatus status = Audio29514_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            this.requestPlaylistLoad(86400000L);
         }
      }

   }

   /**
    * The list state is kept until onResume, which applies it to the ListView and then clears it.
    */
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      this.listState = savedInstanceState.getParcelable("listState");
   }

   @Override
   protected void onResume() {
      super.onResume();
      if (this.listState != null) {
         this.getListView().onRestoreInstanceState(this.listState);
         this.listState = null;
      }

      ActivityLifecycleHelper.onResume(this);
   }

   /**
    * Flags that the instance is being retained across a configuration change; onPause clears the
    * flag.
    */
   @Override
   public Object onRetainNonConfigurationInstance() {
      this.retainingConfig = true;
      return super.onRetainNonConfigurationInstance();
   }

   /**
    * Writes every value onCreate and onRestoreInstanceState read back; the keys here must match
    * those reads.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      this.listState = this.getListView().onSaveInstanceState();
      outState.putParcelable("listState", this.listState);
      if (this.trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The dialog's scroll offset is read from the live view only while track info is showing;
      // otherwise the key is omitted and onCreate falls back to 0.
      if (this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.progressShowing);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds the player, registers the receivers and refreshes the seek bar. Receivers listen only
    * between onStart and onStop, so broadcasts sent while stopped are missed, and updateSeekBar
    * catches up from the service's state.
    */
   @Override
   protected void onStart() {
      super.onStart();
      ActivityLifecycleHelper.onStart(this);
      ActionBarHelper.updateActionBar(this.getSupportActionBar(), this.theme);
      this.playerType = PodcastPreferences.getPlayerType(this);
      // Binds unless already connected or a bind is in flight, with PLAYER_TYPE 0 and flag 1
      // (BIND_AUTO_CREATE).
      if (!this.serviceConnected && !this.binding) {
         this.binding = true;
         Intent intent = new Intent("nl.welnofen.singers.audio.action.START", null, this, AudioService.class);
         intent.putExtra("nl.welnofen.singers.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.playerConnection, 1);
      }

      if (this.audioReceiver == null) {
         IntentFilter audioFilter = new IntentFilter("nl.welnofen.singers.broadcast.STATE_CHANGED");
         audioFilter.addAction("nl.welnofen.singers.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioFilter.addAction("nl.welnofen.singers.broadcast.POSITION_CHANGED");
         audioFilter.addAction("nl.welnofen.singers.broadcast.TRACK_CHANGED");
         audioFilter.addAction("nl.welnofen.singers.broadcast.ERROR");
         // An intent's categories must all appear in the filter, so adding DEFAULT lets broadcasts
         // carrying that category match.
         audioFilter.addCategory("android.intent.category.DEFAULT");
         this.audioReceiver = new Audio29514$AudioServiceReceiver(this);
         if (this.audioReceiver != null) {
            this.registerReceiver(this.audioReceiver, audioFilter);
         }
      }

      if (this.ringtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("nl.welnofen.singers.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("nl.welnofen.singers.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new Audio29514$SetRingtoneReceiver(this);
         if (this.ringtoneReceiver != null) {
            this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
         }
      }

      if (this.playlistReceiver == null) {
         IntentFilter playlistFilter = new IntentFilter("nl.welnofen.singers.Audio29514.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("nl.welnofen.singers.Audio29514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("nl.welnofen.singers.Audio29514.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("nl.welnofen.singers.Audio29514.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("nl.welnofen.singers.Audio29514.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new Audio29514$PlaylistManagerReceiver(this);
         if (this.playlistReceiver != null) {
            this.registerReceiver(this.playlistReceiver, playlistFilter);
         }
      }

      // Runs after registration, so the seek bar reflects the current service state even if no
      // broadcast follows.
      this.updateSeekBar();
   }

   /**
    * Saves the playlist unless the manager is busy, cancels the cache refresh, unbinds the player
    * and unregisters all three receivers.
    */
   @Override
   protected void onStop() {
      super.onStop();
      // The playlist is not saved again while the manager is saving or expanding it.
      if (this.playlistExpandable && !Audio29514_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if (this.infoTask != null) {
         this.infoTask.cancel(true);
         this.infoTask = null;
      }

      if (this.serviceConnected) {
         this.unbindService(this.playerConnection);
         this.serviceConnected = false;
         this.binding = false;
      }

      if (this.audioReceiver != null) {
         this.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if (this.ringtoneReceiver != null) {
         this.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if (this.playlistReceiver != null) {
         this.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // Dropping the cached views makes the next onStart look them up again, and makes
      // updateSeekBar rewrite the title.
      this.trackTitleView = null;
      this.seekBar = null;
      // Also clears progressShowing, so a spinner is not carried into the next start.
      this.hideRefreshProgress();
      ActivityLifecycleHelper.onStop(this);
   }

   @Override
   protected void onUserLeaveHint() {
   }


   /**
    * Created in the constructor; loader callbacks post their results through it.
    */
   private final Handler handler;
   /**
    * Display rotation read in onCreate; -1 before that.
    */
   private int rotation;
   /**
    * The same connection objects must be passed to unbindService as to bindService, so they are
    * created once in the constructor and kept.
    */
   private ServiceConnection playerConnection;
   private ServiceConnection secondaryConnection;
   ProgressTicker loadingIndicator;
   Runnable seekUpdater;
}
