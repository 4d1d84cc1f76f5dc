/*
 * Applies the playlist manager's results to the audio activity. A loaded or expanded playlist
 * replaces the activity's playlist, takes the stored repeat and shuffle modes, is synced to the
 * service, and is shown in the list with refreshed mode icons. A not-loaded result starts an
 * expansion instead. A load also starts a save, and both an expansion and an ERROR_EXPANDING error
 * hide the refresh spinner. A saved notice changes nothing.
 */
package nl.welnofen.singers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio29514$PlaylistManagerReceiver
extends BroadcastReceiver
{
   final Audio29514 activity;

   public Audio29514$PlaylistManagerReceiver(Audio29514 audio)
   {
      activity = audio;
   }

   @Override
   public void onReceive(Context context, Intent intent)
   {
      String action = intent.getAction();

      if ("nl.welnofen.singers.Audio29514.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
         boolean onNewPlaylist;
         PlaylistMode mode;
         RepeatMode repeat;
         Playlist newPlaylist;

         // onNewPlaylist is true only when a service exists and its playlist is null or is the
         // same playlist as the activity's old one. It is decided before the activity's playlist
         // is replaced, so a service playing another playlist keeps that playlist.
         if (activity.audioService == null ||
               activity.audioService.getPlaylist() != null &&
                  !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
         {
            onNewPlaylist = false;
         }
         else
         {
            onNewPlaylist = true;
         }

         repeat = activity.getRepeatMode();
         mode = activity.getPlaylistMode();
         // The manager's current playlist is read through a static getter; a null result leaves
         // the activity unchanged.
         newPlaylist = Audio29514_PlaylistManager.getCurrentPlaylist();
         if (newPlaylist != null)
         {
            activity.playlist = newPlaylist;
            // The new playlist takes the user's stored modes instead of keeping its own.
            activity.playlist.setRepeatMode(repeat);
            activity.playlist.setPlaylistMode(mode);
            activity.syncServicePlaylist(activity.playlist);
            activity.refreshListAdapter(activity.getListView());
            activity.updateModeIcons();
            // Saving publishes this playlist as the manager's current one and starts a SAVE with
            // the playlist file name.
            activity.savePlaylist();
            if (onNewPlaylist)
            {
               activity.audioService.setPlaylist(activity.playlist);
               activity.audioService.prepare();
            }

            activity.updateSeekBar();

            // When the service is paused on this playlist, the time blink is started here, as the
            // Paused state broadcast would do.
            if (activity.audioService != null &&
                  activity.isPlayingPlaylistTrack() &&
                  activity.audioService.getState() == PlayerState.Paused)
            {
               activity.startTimeBlink();
            }
         }
      } else if ("nl.welnofen.singers.Audio29514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
         // A failed load falls back to a fresh expansion from the track resources.
         activity.expandPlaylist();
      } else if ("nl.welnofen.singers.Audio29514.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
         boolean    onNewPlaylist;
         PlaylistMode mode;
         RepeatMode repeat;
         Playlist newPlaylist;

         if (activity.audioService == null ||
               activity.audioService.getPlaylist() != null &&
                  !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
         {
            onNewPlaylist = false;
         }
         else
         {
            onNewPlaylist = true;
         }

         repeat = activity.getRepeatMode();
         mode = activity.getPlaylistMode();
         newPlaylist = Audio29514_PlaylistManager.getCurrentPlaylist();
         if (newPlaylist != null)
         {
            activity.playlist = newPlaylist;
            activity.playlist.setRepeatMode(repeat);
            activity.playlist.setPlaylistMode(mode);
            activity.syncServicePlaylist(activity.playlist);
            activity.refreshListAdapter(activity.getListView());
            activity.updateModeIcons();
            // Unlike a load, an expansion is not saved here, because expandPlaylist already asks
            // the manager to save after expanding.
            if (onNewPlaylist) {
               activity.audioService
                  .setPlaylist(activity.playlist);
               activity.audioService.prepare();
            }
         }
         // The spinner is hidden whether or not a playlist arrived.
         activity.hideRefreshProgress();
      } else if (!"nl.welnofen.singers.Audio29514.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "nl.welnofen.singers.Audio29514.PlaylistManager.broadcast.ERROR".equals(action))
      {
         String error = intent
            .getStringExtra("nl.welnofen.singers.PlaylistManager.extra.STATUS");
         if (error != null)
         {
            // STATUS must name a PlaylistStatus constant, or valueOf throws; only ERROR_EXPANDING
            // has an effect.
            PlaylistStatus status = PlaylistStatus
               .valueOf(error);
            switch (status)
            {
            case ERROR_EXPANDING:
               activity.hideRefreshProgress();
               break;
            default:
               break;
            }
         }
      }
   }
}
