/*
 * Runs a screen that lists audio tracks and drives playback of them through a bound AudioService,
 * with play, pause, previous and next buttons, shuffle and repeat toggles, a seek bar and time
 * labels. The playlist is either built at once from resource arrays or requested from
 * Audio156576_PlaylistManager, whose load, expand and save results come back as broadcasts to
 * PlaylistManagerReceiver and replace the local playlist. onStart binds the audio and cache
 * services and registers four receivers, and onStop undoes each of them, so these calls must stay
 * paired. Playback broadcasts from the service update the controls only while the service plays a
 * playlist that matches this screen's playlist. A long press on a row offers track info, which is
 * fetched by async metadata tasks into managed dialogs, setting the track as a system sound,
 * sharing and cache downloads. Shuffle and repeat choices are kept in shared preferences and read
 * back whenever a mode is needed.
 */
package com.meldetec.suaraburungkakatuaoffline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the button click listener and the adapter's track click and context menu callbacks,
 * so the adapter built in refreshPlaylistView reports row taps and long presses back to this
 * activity.
 */
public class Audio156576 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {
  /**
   * Codes 1 to 3 serve as the runtime permission request codes and also pick the sound type in
   * requestStoragePermission and onRequestPermissionsResult; 50 marks the return from the system
   * write-settings screen in onActivityResult.
   */
  private static final int REQUEST_SET_RINGTONE = 1;
  private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_SET_ALARM_SOUND = 3;
  private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;
  /**
   * File holding PLAYLIST_MODE and REPEAT_MODE; the list scroll row and player state go to
   * getPreferences, which is a separate per-activity file.
   */
  private static final String PREFS_NAME = "com.meldetec.suaraburungkakatuaoffline.AudioActivity";

  static private AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
  static private boolean firstLaunch = true;

  /**
   * Created with the looper of the thread that constructs the activity, so runnables posted by
   * showTrackInfoDialog and onPrepareDialog run on that thread.
   */
  private final Handler handler = new Handler();

  /**
   * Set and registered in onStart, unregistered and set back to null in onStop; null means no
   * receiver is registered.
   */
  private AudioServiceReceiver audioServiceReceiver;

  // Toggles the current time display on and off while playback is paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        if (blinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }

        // Flips after every tick so visibility alternates; it starts false, so the first tick
        // hides the time and the second shows it again.
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Taken from the binder in audioServiceConnection and cleared only in onDestroy, so it stays set
   * across onStop and onStart; most control paths check it for null because it is absent until the
   * first bind completes.
   */
  private AudioService audioService;
  private CacheStore backgroundTask;
  /**
   * A sound request waiting on a permission answer: the request code (1 to 3) and the playlist
   * row. -1 means nothing pending, and every completion, denial, dialog cancel and permission
   * callback resets both values.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestArg = -1;
  /**
   * Tint for the transport buttons and the time and title text; applyColorScheme replaces it with
   * the given body text color or with the toolbar theme color.
   */
  private int defaultColor = -536870913;
  private int toolbarColor;
  /**
   * serviceBound becomes true only when the connection arrives, while serviceBindRequested is set
   * as soon as bindService is called; onStart checks both so the service is not bound twice, and
   * onStop unbinds when either is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private boolean blinkVisible = false;

  /**
   * Holds the value bindService returned in onStart and becomes true again on connection; onStop
   * unbinds only when it is set.
   */
  private boolean cacheServiceBound;
  private AudioCacheService cacheService;

  /**
   * Polls the service once a second while it plays, copying its position into the seek bar and
   * current time; it re-posts itself only while isPlaying stays true, so the loop ends by itself
   * on pause or stop. A position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {

      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();

          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000L);
          }
        }
      }
    }
  };

  /**
   * Rotation read from the default display in onCreate; stays -1 when no display is returned.
   */
  private int displayRotation = -1;

  /**
   * Builds the share text, for example title "Song" with artist "Band" gives "Song (Band)". With
   * only an album "Disc" it gives "Song (Disc)". A remote item also gets its URI appended after a
   * space. Without a title the URI alone is used, and without either an empty description. A
   * non-empty result is wrapped in the listening_to string; an empty one stays empty.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String description = "";

    if (audioItem != null) {
      description = audioItem.title;

      if (description != null && description.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        // More cases of the same rule: year alone gives "Song (1999)", and artist, album and year
        // give "Song (Band, Disc, 1999)", because the first present part has no comma before it.
        if (hasArtist || hasAlbum || hasYear) {
          description += " (";

          if (hasArtist) {
            description += artist;

            if (hasAlbum) {
              description += ", " + album;
            }

            if (hasYear) {
              description += ", " + year;
            }
          } else if (hasAlbum) {
            description += album;

            if (hasYear) {
              description += ", " + year;
            }
          } else if (hasYear) {
            description += year;
          }

          description += ")";
        }

        if (audioItem.hasUrl()) {
          if (description.length() > 0) {
            description += " ";
          }

          description += audioItem.url;
        }
      } else {
        String url = audioItem.url;

        if (url != null && url.length() > 0) {
          description = audioItem.url;
        } else {
          description = "";
        }
      }
    }

    return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
  }

  /**
   * Stores the request first so the rationale dialog, onRequestPermissionsResult or
   * onActivityResult can pick it up later. With storage permission already granted it goes
   * straight to setAsSound and clears the pair; otherwise it asks the system, through a rationale
   * dialog when the system says one is due, and the answer arrives in onRequestPermissionsResult
   * under the same request code.
   */
  private void requestStoragePermission(final int requestCode, final int requestArg) {
    pendingRequestCode = requestCode;
    pendingRequestArg = requestArg;

    if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case Dialog.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio156576.this,
                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                pendingRequestCode);
                        break;

                      case Dialog.BUTTON_NEGATIVE:
                        // Declining drops the pending pair so a later permission callback has
                        // nothing to act on.
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;

                      default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {

                  @Override
                  public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                  }
                });
      } else {
        ActivityCompat.requestPermissions(this,
                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestCode);
      }
    } else {
      // Request codes other than 1 to 3 match no case and only clear the pending pair below.
      switch (requestCode) {
      case REQUEST_SET_RINGTONE:
        setAsSound(requestArg, RingtoneManager.TYPE_RINGTONE);
        break;

      case REQUEST_SET_NOTIFICATION_SOUND:
        setAsSound(requestArg, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case REQUEST_SET_ALARM_SOUND:
        setAsSound(requestArg, RingtoneManager.TYPE_ALARM);
        break;
      }

      pendingRequestCode = -1;
      pendingRequestArg = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist; the answer comes back later
   * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. onCreate
   * passes a max age of 0 when track info is showing or pending and 86400000 ms, 24 hours,
   * otherwise; onRestart passes 24 hours.
   */
  private void loadPlaylist(long maxAgeInMilliseconds) {
    Intent intent = new Intent("com.meldetec.suaraburungkakatuaoffline.Audio156576.PlaylistManager.action.LOAD", null,
                               this, Audio156576_PlaylistManager.class);

    intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILENAME",
            "Audio156576_playlist.json");
    intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeInMilliseconds);
    startService(intent);
  }

  /**
   * Clears the pending lookup at once, then on the handler thread removes the progress dialog,
   * fills the trackInfo fields and opens the info dialog. onPrepareDialog calls it with
   * StreamMetadata.empty() when a live stream's URI equals lastBadStreamUrl.
   */
  void showTrackInfoDialog(final AudioItem audioItem, final StreamMetadata result) {
    pendingTrackInfoTask = null;
    pendingTrackItem = null;

    // Show track info dialog on UI thread
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_PROGRESS_TRACKINFO);

          String lineSep = System.getProperty("line.separator");

          // Null and the shared empty instance, compared by reference, both mean no metadata: the
          // title is shown alone and trackInfoShoutcast stays empty, which hides the listener
          // section.
          if (result != null && result != StreamMetadata.empty()) {
            if (result.getDescription().length() > 0) {
              trackInfoTitle = audioItem.title + lineSep + lineSep + result.getDescription();
            } else {
              trackInfoTitle = audioItem.title;
            }

            // Five lines joined by the platform line separator: online or offline status, current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            String shoutcastInfo =
                    (result.online != 0 ? getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) +
                            lineSep +
                            getString(R.string.metadata_current_listeners, result.currentListeners,
                                    result.uniqueListeners) + lineSep +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep +
                            getString(R.string.metadata_bitrate, result.bitrate);

            trackInfoShoutcast = shoutcastInfo;
          } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          }

          // Artist, album and year are emptied, so updateTrackInfoViews hides those three sections
          // for this dialog.
          trackInfoAlbum = "";
          trackInfoArtist = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          // Scroll offset 0 opens the description at its top, and showingTrackInfo true makes
          // onPrepareDialog refill the views each time the dialog is shown.
          trackInfoScrollY = 0;
          showingTrackInfo = true;

          // On the first showing trackInfoView is still null and this does nothing; showDialog
          // then calls onCreateDialog, which inflates the view, and onPrepareDialog, which fills
          // it because showingTrackInfo is already true.
          updateTrackInfoViews();
          showDialog(DIALOG_TRACKINFO);
          isNotLastBadStreamUrl(audioItem.url);
        }
      });
    }
  }

  /**
   * Applies the mode to the local playlist and to the service's playlist, updates the shuffle
   * icon, stores the mode under PLAYLIST_MODE and shows the toast if one is given. Switching to
   * SHUFFLE reorders the local playlist at once.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
    // Set shuffle mode for playlist
    if (playlist != null) {
      playlist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist sourcePlaylist = (audioService != null ? audioService.getPlaylist() : null);

    // Set shuffle mode for source playlist, if not already shuffled
    if (sourcePlaylist != null) {
      sourcePlaylist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // The service copy is shuffled when there is no local playlist or when its content differs
        // from the local one just shuffled; with equal content, for example the same object, it is
        // left as is.
        if ((playlist != null) ? !sourcePlaylist.contentEquals(playlist) : true) {
          sourcePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(mode);

    // Save shuffle mode setting to preferences
    SharedPreferences preferences = getSharedPreferences(
            PREFS_NAME, MODE_PRIVATE);

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Sequential mode and any other non-shuffle mode get the plain shuffle drawable tinted with
   * activeColor; shuffle mode only changes the tint to defaultColor and keeps the drawable already
   * set.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    final ImageButton ibtnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (ibtnShuffle != null) {
      switch (mode) {
      case SEQUENTIAL:
        ibtnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        ibtnShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;

      case SHUFFLE:
        ibtnShuffle.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
        ibtnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        ibtnShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Sets the mode on the service through its setter and on the local playlist directly, updates
   * the repeat icon, stores the mode under REPEAT_MODE and shows the toast if one is given.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    // Set repeat mode for service
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    // Set repeat mode for local playlist
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIcon(mode);

    // Save repeat mode setting to preferences
    SharedPreferences preferences = getSharedPreferences(
            PREFS_NAME, MODE_PRIVATE);

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * OFF shows the plain repeat icon in activeColor, ALL_TRACKS the same icon in defaultColor,
   * ONE_TRACK the repeat-one icon in defaultColor; any other value is treated like OFF.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    final ImageView ivRepeat = (ImageView) findViewById(R.id.indicator_repeat);

    if (ivRepeat != null) {
      switch (mode) {
      case OFF:
        ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        ivRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;

      case ALL_TRACKS:
        ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        ivRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        ivRepeat.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        break;

      case ONE_TRACK:
        ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        ivRepeat.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
        ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        ivRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * OK and Cancel share one listener, which tells them apart by the which argument; closing with
   * back or an outside touch goes to cancelListener instead.
   */
  private void showConfirmDialog(String confirmMessage, final DialogInterface.OnClickListener listener,
                                 final DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    AlertDialog confirmDialog = builder
            .setMessage(confirmMessage)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();

    confirmDialog.show();
  }

  /**
   * Exactly one of play and pause is visible: pause only while the service plays and its playlist
   * matches this one, so a service playing a non-matching playlist still leaves play visible here.
   */
  private void updatePlayPauseVisibility(boolean isServicePlaying) {
    boolean isCurrentPlaylistPlaying = isServicePlaying && isPlayingCurrentPlaylist();

    // Toggle play/pause button visibility based on whether currently playing
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (isCurrentPlaylistPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (isCurrentPlaylistPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True only for a non-null URI that differs from lastBadStreamUrl, so null always means
   * "nothing new".
   */
  private boolean isNotLastBadStreamUrl(String streamUrl) {
    boolean isNew = false;

    if (streamUrl != null && !streamUrl.equals(lastBadStreamUrl)) {
      isNew = true;
    }

    return isNew;
  }

  /**
   * On OK opens the system screen for this package's write-settings permission; the result returns
   * to onActivityResult with REQUEST_PERMISSION_WRITE_SETTINGS, which continues with
   * requestStoragePermission using the stored pair. Every other answer clears the pair.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int requestArg) {
    pendingRequestCode = requestCode;
    pendingRequestArg = requestArg;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case Dialog.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.meldetec.suaraburungkakatuaoffline"));
                    startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                    break;

                  case Dialog.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    break;

                  default:
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {

              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
              }
            });
  }

  /**
   * Keeps one Toast instance and updates its text on each call instead of creating a new toast per
   * message; null or empty text shows nothing.
   */
  private void showToast(String toastMessage) {
    if (toastMessage != null && toastMessage.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(toastMessage);
        toast.show();
      }
    }
  }

  /**
   * Looks the view up only the first time and caches it; onStop leaves this cache in place.
   */
  private void setTotalTimeText(String totalTime) {
    if (timeTotalView == null) {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }

    if (timeTotalView != null) {
      timeTotalView.setText(totalTime);
    }
  }

  /**
   * A color of -1 means none was supplied: defaultColor then comes from the toolbar theme when one
   * resolves, else keeps its previous value. activeColor starts equal to defaultColor and is
   * replaced by the toolbar theme color, with defaultColor passed as fallback. Buttons and text
   * take defaultColor, the shuffle and repeat indicators take activeColor, and updateShuffleIcon
   * and updateRepeatIcon later adjust those two per mode.
   */
  private void applyColorScheme(int color) {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);

      if (toolbarTheme != 0) {
        defaultColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      defaultColor = color;
    }

    activeColor = defaultColor;

    // Color text in toolbar
    int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);

    if (toolbarTheme != 0) {
      activeColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultColor);
    }

    // Color buttons in controls
    ImageView play = (ImageView) findViewById(R.id.play);

    if (play != null) {
      play.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView) findViewById(R.id.pause);

    if (pause != null) {
      pause.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackName = (TextView) findViewById(R.id.track_title);

    if (trackName != null) {
      trackName.setTextColor(defaultColor);
    }

    TextView currentTime = (TextView) findViewById(R.id.time_current);

    if (currentTime != null) {
      currentTime.setTextColor(defaultColor);
    }

    ImageView previous = (ImageView) findViewById(R.id.prev);

    if (previous != null) {
      previous.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView next = (ImageView) findViewById(R.id.next);

    if (next != null) {
      next.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleMode = (ImageView) findViewById(R.id.indicator_shuffle);

    if (shuffleMode != null) {
      shuffleMode.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatMode = (ImageView) findViewById(R.id.indicator_repeat);

    if (repeatMode != null) {
      repeatMode.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime = (TextView) findViewById(R.id.time_total);

    if (totalTime != null) {
      totalTime.setTextColor(defaultColor);
    }
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
   * item is not a live stream and, for ringtones, the device has telephony; each failure shows a
   * long toast. Only then is SetRingtoneService started with the item, the playlist folder and the
   * RingtoneManager type, and its result comes back as a broadcast to SetRingtoneReceiver.
   */
  private void setAsSound(int position, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioItem = (playlist.isValidIndex(position) ? playlist.get(position) : null);

        if (audioItem != null) {
          if (audioItem.media.isLiveStream()) {
            // Cannot set live stream as system sound
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
          } else if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            // Ringtones can only be set on devices with telephony
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent setRingtoneService = new Intent(this, SetRingtoneService.class);

            setRingtoneService.putExtra("com.meldetec.suaraburungkakatuaoffline.SetRingtoneService.AUDIO_ITEM",
                    audioItem);
            setRingtoneService.putExtra("com.meldetec.suaraburungkakatuaoffline.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
            setRingtoneService.putExtra("com.meldetec.suaraburungkakatuaoffline.SetRingtoneService.RINGTONE_TYPE",
                    ringtoneType);

            startService(setRingtoneService);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
              getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
    }
  }

  private void setCurrentTimeText(String currentTime) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }

    if (timeCurrentView != null) {
      timeCurrentView.setText(currentTime);
    }
  }

  /**
   * Selects the row in the local playlist, hands that playlist to the service with auto-advance
   * off and starts the service's play action with the row index as extra. The item is fetched
   * through the adapter, so nothing plays when the list has no adapter or no item at that index,
   * or when the service is not connected.
   */
  private void playTrack(int trackIndex) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(trackIndex);
    }

    AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
    AudioItem audioItem = (adapter != null ? adapter.getItem(trackIndex) : null);

    if (audioItem != null && audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.trackIndex = 0;
      this.audioService.setAutoAdvance(false);

      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

      playIntent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.TRACK_INDEX", trackIndex);

      startService(playIntent);
      // Clearing the cached title view makes updateSeekBar look it up again and fill the title
      // from the service's now-playing text.
      trackTitleView = null;

      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  /**
   * Maps the three RingtoneManager types to their display strings; any other type throws
   * IllegalArgumentException, and every caller in this class passes one of the three.
   */
  private String getSoundTypeName(int ringtoneType) {
    String soundTypeName = null;

    switch (ringtoneType) {
    case RingtoneManager.TYPE_RINGTONE:
      soundTypeName = getString(R.string.ringtone);
      break;

    case RingtoneManager.TYPE_NOTIFICATION:
      soundTypeName = getString(R.string.notification_sound);
      break;

    case RingtoneManager.TYPE_ALARM:
      soundTypeName = getString(R.string.alarm_sound);
      break;

    default:
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return soundTypeName;
  }

  /**
   * -1 until onCreate stores AppInfo.getThemeId; also passed to AppInfo.getAppLabel to build the
   * fallback share text.
   */
  int themeIndex = -1;
  private Toast toast = null;

  /**
   * On connection points the cache service at this screen's cache file first and only then starts
   * a new CacheSyncTask, so the task reads items after the switch; onStop cancels that task.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // Called when the connection with the service is established
      cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
      cacheServiceBound = true;
      cacheService.switchCacheFile("Audio156576_cache.dat");

      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio156576.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Called when the connection with the service disconnects unexpectedly
      cacheServiceBound = false;
      backgroundTask = null;
    }
  };

  /**
   * Registers a new track-less playlist, carrying the saved shuffle and repeat modes, in the
   * manager's static slot, then starts the EXPAND action with the resource array ids for files,
   * titles, descriptions and types and asks for a save afterwards. The refresh spinner stays until
   * a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING error hides it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.meldetec.suaraburungkakatuaoffline.Audio156576.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio156576_PlaylistManager.class);

    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

    playlistBuilder.storageKey = "Audio156576/playlist_626575_417767_156576";
    playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
    playlistBuilder.shuffleMode = getShuffleMode();
    playlistBuilder.repeatMode = getRepeatMode();
    playlistBuilder.ownerClass = getClass().getName();
    Audio156576_PlaylistManager.setPlaylist(playlistBuilder.build());
    intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio156576_track_files);
    intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio156576_track_titles);
    intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio156576_track_descriptions);
    intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio156576_track_types);
    intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILENAME",
            "Audio156576_playlist.json");
    intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    showRefreshSpinner();
  }

  /**
   * Last text passed to setTrackTitleText; saved across recreation and compared with the no_track
   * string to decide whether a stop blanks the title.
   */
  private String statusText;

  /**
   * Null forces updateSeekBar to fill the title from the service; playTrack and onStop clear it.
   */
  private TextView trackTitleView;

  private void setTrackTitleText(String trackTitle) {
    statusText = trackTitle;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }

  /**
   * Creates the adapter on the first call and otherwise hands it the current playlist, then
   * scrolls to the row savePlaybackPosition stored, 0 when none. When pendingRefresh is set and
   * both playlist and service exist, it plays row 0 if the service is idle, or paused on a
   * playlist that does not match; pendingRefresh is cleared only on that branch.
   */
  private void refreshPlaylistView() {
    if (playlistView != null) {
      if (playlistView.getAdapter() == null) {
        AudioListAdapter adapter = new AudioListAdapter(Audio156576.this, Audio156576.this,
                Audio156576.this, playlist, R.layout.audio_list_row_audio156576);

        playlistView.setAdapter(adapter);
      } else {
        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();

        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);

      if (preferences != null) {
        int listIndex = preferences.getInt("listIndex", 0);

        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      if (pendingRefresh && (playlist != null) && (audioService != null)) {
        boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
        boolean autoplay = false;

        if (audioService.isIdle()) {
          autoplay = true;
        } else if (audioService.isPaused() && !isSamePlaylist) {
          autoplay = true;
        }

        if (autoplay) {
          playTrack(0);
        }

        pendingRefresh = false;
      }
    }
  }

  /**
   * Reads REPEAT_MODE with OFF as default, so whenever preferences are returned the stored or
   * default value is used; the playlist, the service and OFF are consulted only when
   * getSharedPreferences returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(
              preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * Same scheme as getRepeatMode, with key PLAYLIST_MODE and SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

    if (preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(
              preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's playback
   * state and current index in the per-activity preferences; refreshPlaylistView scrolls back to
   * that row. Nothing is stored before layoutManager exists in onCreate.
   */
  private void savePlaybackPosition() {
    int listIndex = 0;

    // Get position of first completely visible item in playlist view
    if (layoutManager != null) {
      int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      listIndex = (firstPosition != RecyclerView.NO_POSITION) ? firstPosition : 0;

      // Save index
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();

        if (editor != null) {
          editor.putInt("listIndex", listIndex);

          // Save player state
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  // Long-running task to synchronize backing file contents to cache state
  final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
    /**
     * Set before execute; the task reaches the playlist, both services and the list view through
     * it, on the worker thread and again in onPostExecute.
     */
    Audio156576 activity;

    /**
     * Walks every track and reconciles its cache entry. A pinned entry loses its flag unless
     * releaseUnused is on and its file still exists, so with releaseUnused off every pinned entry
     * is unflagged. With the audio service present, queued entries restart downloading when
     * autoDownload is on, PLAYING or STREAMING entries that are not the current track become
     * STOPPED, and the current track is marked from the service state. Returns true when anything
     * changed; both loops stop early once cancelled.
     */
    @Override
    protected final Boolean doInBackground(Object... nothing) {
      boolean playlistChanged = false;

      if ((activity.playlist != null) && (activity.cacheService != null)) {
        boolean autoDelete = CachePreferences.releaseUnused();
        boolean autoDownload = CachePreferences.autoDownload();

        if (activity.audioService != null) {
          boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service plays a non-matching playlist, playingCurrentPlaylist is false, which
          // alone keeps the current-track marking below from running.
          AudioItem playingAudioItem = (playingCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.playlist.size();

          for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); trackIndex++) {
            AudioItem audioItem = activity.playlist.get(trackIndex);

            if (audioItem != null) {
              String trackUri = audioItem.url;
              boolean trackIsPlayingAudioItem = audioItem.isSameTrack(playingAudioItem);

              if (activity.cacheService.hasItem(trackUri)) {
                CacheItem cacheItem = activity.cacheService.getItem(trackUri);

                if (cacheItem.pinned) {
                  // Check whether the backing file still exists
                  boolean backingFileExists = (autoDelete && fileExists(activity.cacheService, trackUri));

                  if (!backingFileExists) {
                    // Clear flag
                    activity.cacheService.setItemFlag(trackUri, false);
                    playlistChanged = true;
                  }
                }

                CacheItem.CacheState state = cacheItem.state;

                // If queued, reinitiate download if automatic downloads enabled
                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                  if (audioItem.isCacheable()) {
                    if (!audioItem.media.isLiveStream()) {
                      activity.cacheService.download(audioItem.url, false, false);
                    }
                  }
                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                  // Update any items marked as playing or streaming that are not the
                  // current track to stopped
                  if (!playingCurrentPlaylist || !trackIsPlayingAudioItem) {
                    activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                    playlistChanged = true;
                  }
                }
              }

              // Runs for the current track whether or not it has a cache entry: STREAMING or
              // PLAYING while the service plays, PAUSED while it is paused, and no change in other
              // states.
              if (playingCurrentPlaylist && trackIsPlayingAudioItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    // Mark as streaming
                    activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
                    playlistChanged = true;
                  } else {
                    // Mark as playing
                    activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
                    playlistChanged = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
                  playlistChanged = true;
                }
              }
            }
          }
        } else {
          // Without a connected audio service only the pinned-flag check runs, since there is no
          // current track to compare with.
          int trackCount = activity.playlist.size();

          for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); trackIndex++) {
            AudioItem audioItem = activity.playlist.get(trackIndex);

            if (audioItem != null) {
              String trackUri = audioItem.url;

              if (activity.cacheService.hasItem(trackUri)) {
                CacheItem cacheItem = activity.cacheService.getItem(trackUri);

                if (cacheItem.pinned) {
                  // Check whether the backing file still exists
                  boolean backingFileExists = (autoDelete && fileExists(activity.cacheService, trackUri));

                  if (!backingFileExists) {
                    // Clear flag
                    activity.cacheService.setItemFlag(trackUri, false);
                    playlistChanged = true;
                  }
                }
              }
            }
          }
        }
      } else {
        if (activity.playlist != null) {
          AudioCacheService cacheService = activity.cacheService;
        }
      }

      return Boolean.valueOf(playlistChanged);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Runs on the UI thread and redraws the whole list only when the task was not cancelled and
     * some entry changed.
     */
    @Override
    protected final void onPostExecute(Boolean playlistChanged) {
      if (!isCancelled() && playlistChanged) {
        if (activity.playlistView != null) {
          RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Returns false for a missing service or an empty URI before touching the file system; otherwise
   * checks the path the cache service maps the URI to.
   */
  private boolean fileExists(AudioCacheService cacheService, String localUri) {
    return cacheService != null && localUri != null && localUri.length() > 0
            && new File(cacheService.getItemPath(localUri)).exists();
  }

  private CacheSyncTask cacheSyncTask;
  /**
   * Metadata task in flight for the progress dialog; cancelled by that dialog's cancel and in
   * onDestroy, and cleared when a result is shown or resetTrackInfoState runs.
   */
  TrackInfoTask pendingTrackInfoTask;
  /**
   * Item whose info is being fetched; onPrepareDialog reads it to start the task, it is saved as
   * GettingTrackInfo, and a restored value makes onCreate load the playlist with max age 0.
   */
  AudioItem pendingTrackItem;
  /**
   * Compared with a live stream's URI before its metadata is fetched; saved and restored with the
   * instance state, and volatile so a write on another thread is visible to the next read.
   */
  volatile String lastBadStreamUrl;
  /**
   * True while the info dialog is up; cleared by its OK button and by cancel, and saved so a
   * recreated activity keeps refilling the dialog in onPrepareDialog.
   */
  boolean showingTrackInfo;
  View trackInfoView;
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoDescription;
  String trackInfoShoutcast;
  /**
   * Scroll offset of the info dialog's description, saved in onSaveInstanceState and applied after
   * the description text is set.
   */
  int trackInfoScrollY;
  /**
   * True when the track resources describe an expandable playlist; it decides between manager
   * loading and resource building in onCreate, reloading in onRestart and saving in onStop.
   */
  private boolean playlistExpandable;
  /**
   * Requests autoplay of row 0 once both playlist and service are ready; onCreate sets it to
   * false.
   */
  private boolean pendingRefresh;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean configurationChanging;
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Reloaded from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Tint for the shuffle and repeat indicators in their active state; set together with
   * defaultColor in applyColorScheme.
   */
  private int activeColor = -536870913;

  /**
   * The ringtone, notification, alarm and share switches are checked both when the context menu is
   * built and when one of its items is chosen; shareMenuEnabled only controls the options-menu
   * share action.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * progressActive records a spinner request made before refreshMenuItem existed, and
   * onCreateOptionsMenu honours it; needsActionRefresh decides whether the menu keeps the refresh
   * action at all.
   */
  private boolean progressActive;
  private boolean needsActionRefresh;
  private MenuItem refreshMenuItem;

  /**
   * Looks up the seek bar on every call. It is enabled only while the service plays this playlist;
   * then its max becomes the track duration, position and times are filled with -1 shown as 0:00,
   * progressUpdater is started if the service is playing, and a listener seeks the service on
   * drags. When the playlists do not match the bar is only disabled.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      if ((this.audioService != null) && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);

        if (this.audioService.hasTrack()) {
          seekBar.setMax(this.audioService.getDuration());

          if (trackTitleView == null) {
            setTrackTitleText(this.audioService.getNowPlayingText());
          }

          int seekPosition = this.audioService.getPosition();

          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int duration = this.audioService.getDuration();

          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }

          if (this.audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onProgressChanged(SeekBar sb, int value, boolean fromUser) {
            // Only user drags seek the service; setProgress calls from progressUpdater and the
            // broadcasts report fromUser false and are ignored here.
            if (fromUser && (audioService != null)) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(value);
              }

              setCurrentTimeText(TimeFormatter.format(value));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar sb) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar sb) {
          }
        });

        updatePlayPauseVisibility(this.audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Puts the current playlist into the manager's static slot and starts the SAVE action; the
   * PLAYLIST_SAVED broadcast that follows needs no handling in this activity.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.meldetec.suaraburungkakatuaoffline.Audio156576.PlaylistManager.action.SAVE",
            null, this, Audio156576_PlaylistManager.class);

    intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILENAME",
            "Audio156576_playlist.json");
    Audio156576_PlaylistManager.setPlaylist(this.playlist);

    startService(intent);
  }

  // Hands the given playlist to the service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.ensureLoaded();

        // If the service already holds this very playlist object, the index carry-over is skipped
        // and only the playback state is copied.
        if (!servicePlaylist.isSame(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            // A service holding a playlist that does not match the new one is left alone: the
            // method returns without handing it the new playlist.
            return;
          }

          // The service playlist's index is used when it points at the service's current item;
          // otherwise that item, then its URL, is searched in the new playlist. Example: service
          // index -1, current item at row 2 of the new playlist, so the new playlist's current
          // index becomes 2; an index not found stays unapplied.
          int trackIndex = servicePlaylist.getCurrentIndex();

          if (trackIndex == -1
                  || !AudioItem.isSameTrack(servicePlaylist.get(trackIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();

            if (currentItem != null) {
              trackIndex = newPlaylist.indexOf(currentItem);

              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOf(currentItem.url);
              }
            } else {
              trackIndex = -1;
            }
          }

          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }

        newPlaylist.playbackState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.trackIndex = 0;
    }
  }

  /**
   * Play hands the local playlist to the service and plays its current index; pause and stop send
   * the matching service actions. Previous and next go through the service only while it plays
   * this playlist, else they just move the local selection and redraw the list. Shuffle toggles
   * sequential and shuffle; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();

      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.trackIndex = 0;

          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;

          playIntent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.TRACK_INDEX", currentTrack);
          playIntent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.PLAYER_TYPE", 0);
          startService(playIntent);
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

          startService(intent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

          startService(intent);
        }
      } else if (viewId == R.id.prev) {
        boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();

        if (playingCurrentPlaylist) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

          startService(intent);
        } else if (playlist != null) {
          playlist.previous();

          RecyclerView.Adapter adapter = playlistView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();

        if (playingCurrentPlaylist) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

          startService(intent);
        } else if (playlist != null) {
          Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;

          playlist.advance(reason);

          RecyclerView.Adapter adapter = playlistView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          // Toggle on shuffle
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on));
        } else {
          // Toggle off shuffle
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();

        switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                  getString(R.string.repeating_current_song));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
                  getString(R.string.repeat_is_off));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                  getString(R.string.repeating_all_songs));
          break;
        }
      }
    }
  }

  /**
   * Negative positions are ignored; any other value goes to playTrack, which does nothing when the
   * adapter has no item there.
   */
  @Override
  public void onTrackClick(int position) {
    if (position >= 0) {
      playTrack(position);
    }
  }

  /**
   * Uses Playlist.matches rather than identity, so an equal playlist held by the service also
   * counts; false while the service is not connected or no playlist is loaded.
   */
  private boolean isPlayingCurrentPlaylist() {
    boolean playingCurrentPlaylist = false;

    if (audioService != null && playlist != null) {
      playingCurrentPlaylist =
              playlist.matches(audioService.getPlaylist());
    }

    return playingCurrentPlaylist;
  }

  /**
   * Before Android 6.0 there is no runtime grant for writing system settings, so it counts as
   * granted.
   */
  private boolean canWriteSystemSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE rules it out.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Each item's id is the playlist row and its group id picks the action handled in
   * onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid
   * row gets no items; a null item still gets the sound and share entries under a generic header.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, final int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.get(position);

      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0,
                R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled) {
        // Ringtones are only offered on devices with telephony
        if (hasTelephony()) {
          menu.add(1, position, 0,
                  R.string.audio_context_menu_ringtone);
        }
      }

      if (notificationEnabled) {
        menu.add(2, position, 0,
                R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(3, position, 0,
                R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * A primaryColor of -1 leaves the control bar background untouched; the body text color is
   * always passed on, where -1 again selects the toolbar theme colors.
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor) {
    if (primaryColor != -1) {
      toolbarColor = primaryColor;

      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyColorScheme(bodyTextColor);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Back from the write-settings screen: if the grant now holds and a request is pending, continue
   * with storage permission, else drop the request. Example: "set as alarm" on row 5 without the
   * grant stores (3, 5); after granting, requestStoragePermission(3, 5) ends in setAsSound(5,
   * TYPE_ALARM).
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case REQUEST_PERMISSION_WRITE_SETTINGS:
      if (canWriteSystemSettings()) {
        if (pendingRequestCode != -1) {
          if (pendingRequestArg != -1) {
            requestStoragePermission(pendingRequestCode, pendingRequestArg);
          }
        }
      } else {
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
      break;

    default:
      break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * The item id carries the playlist row and the group id the action. Each sound action checks
   * write-settings first, then storage permission, and only then calls setAsSound. Groups 11 to 19
   * cover download and play, download, cancel download, play, pause, stop, reset progress and
   * cache deletion.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    boolean itemSelected = true;

    switch (position) {
    // An id of -1 is not a playlist row, so the superclass handles the item.
    case -1:
      itemSelected = super.onContextItemSelected(item);
      break;

    default:
      Intent intent = null;

      switch (item.getGroupId()) {
      case 1: // Set as ringtone
        if (this.ringtoneEnabled) {
          if (canWriteSystemSettings()) {
            requestStoragePermission(REQUEST_SET_RINGTONE, position);
          } else {
            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
          }
        }
        break;

      case 2: // Set as notification sound
        if (this.notificationEnabled) {
          if (canWriteSystemSettings()) {
            requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, position);
          } else {
            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
          }
        }
        break;

      case 3: // Set as alarm sound
        if (this.alarmEnabled) {
          if (canWriteSystemSettings()) {
            requestStoragePermission(REQUEST_SET_ALARM_SOUND, position);
          } else {
            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
          }
        }
        break;

      case 4: // Share
        if (this.shareEnabled) {
          if (playlist != null) {
            AudioItem audioItem = playlist.get(position);

            if (audioItem != null) {
              // Empty text, from an item with neither title nor URI, falls back to the
              // listening_to string with the app label.
              String nowPlaying = buildNowPlayingText(audioItem);

              if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
                        AppInfo.getAppLabel(this, themeIndex));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                      Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
          }
        }
        break;

      case 6: // Show track info
        if (playlist != null) {
          AudioItem audioItem = playlist.get(position);

          if (audioItem != null) {
            // Stores the item and opens the progress dialog; onPrepareDialog then starts the
            // metadata lookup for pendingTrackItem.
            audioItem.media.isLiveStream();
            pendingTrackItem = audioItem;
            showDialog(DIALOG_PROGRESS_TRACKINFO);
          }
        }
        break;

      case 11: // Download and play
        if (playlist != null) {
          AudioItem audioItem = playlist.get(position);

          if (audioItem != null && audioItem.isCacheable() && !audioItem.media.isLiveStream()) {
            // With a connected cache service the download starts directly; otherwise the cache
            // service is started with the URI and the AUTOPLAY extra. This case differs from case
            // 12 only in the true third argument and the true AUTOPLAY extra;
            // AudioCacheServiceReceiver plays the track when a completion broadcast carries the
            // autoplay flag.
            if (cacheService != null) {
              cacheService.download(audioItem.url, false, true);
            } else {
              Intent cacheIntent = new Intent("com.meldetec.suaraburungkakatuaoffline.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);

              cacheIntent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.FROM_URI", audioItem.url);
              cacheIntent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.AUTOPLAY", true);
              startService(cacheIntent);
            }
          }
        }
        break;

      case 12: // Download
        if (playlist != null) {
          AudioItem audioItem = playlist.get(position);

          if (audioItem != null && audioItem.isCacheable() && !audioItem.media.isLiveStream()) {
            if (cacheService != null) {
              cacheService.download(audioItem.url, false, false);
            } else {
              Intent cacheIntent = new Intent("com.meldetec.suaraburungkakatuaoffline.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);

              cacheIntent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.FROM_URI", audioItem.url);
              cacheIntent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.AUTOPLAY", false);
              startService(cacheIntent);
            }
          }
        }
        break;

      case 13: // Cancel download
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.get(position);

          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.url);
          }
        }
        break;

      case 14: // Play
        playTrack(position);
        break;

      case 15: // Play
        playTrack(position);
        break;

      case 16: // Pause
        // Pause and stop act only while the service plays this playlist and the row is available,
        // and both turn auto-advance off first.
        if (audioService != null && playlist != null) {
          boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());

          if (isPlayingPlaylist && playlist.isAvailable(position)) {
            audioService.trackIndex = 0;
            audioService.setAutoAdvance(false);

            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());

            startService(pauseIntent);
          }
        }
        break;

      case 17: // Stop
        if (audioService != null && playlist != null) {
          boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());

          if (isPlayingPlaylist && playlist.isAvailable(position)) {
            audioService.trackIndex = 0;
            audioService.setAutoAdvance(false);

            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                           audioService.getClass());

            startService(stopIntent);
          }
        }
        break;

      case 18: // Reset
        // When the service plays this playlist the track is rewound to 0 and its cached progress
        // cleared; otherwise only the stored progress is cleared, which needs the cache service.
        // The list redraws only if something was cleared.
        if (audioService != null && playlist != null) {
          boolean cleared = false;
          boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());

          if (isPlayingPlaylist && playlist.isAvailable(position)) {
            audioService.trackIndex = 0;
            audioService.setAutoAdvance(false);
            audioService.seekTo(0);
            cleared = true;

            // Clear the cache item's progress
            if (cacheService != null) {
              String trackUrl = playlist.getUrl(position);
              cacheService.setItemProgress(trackUrl, 0);
            }
          } else if (cacheService != null) {
            String trackUrl = playlist.getUrl(position);

            cacheService.setItemProgress(trackUrl, 0);
            cleared = true;
          }

          if (cleared) {
            // Update playlist adapter
            RecyclerView.Adapter adapter = playlistView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case 19: // Delete cache
        if (playlist != null) {
          AudioItem audioItem = playlist.get(position);

          if (audioItem != null) {
            // A connected cache service deletes the item directly; otherwise a DELETE intent
            // starts the service with the URI.
            if (cacheService != null) {
              cacheService.deleteItem(audioItem.url);
            } else {
              Intent cacheIntent = new Intent("com.meldetec.suaraburungkakatuaoffline.AudioCache.action.DELETE",
                      null, getApplicationContext(), AudioCacheService.class);

              cacheIntent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.FROM_URI", audioItem.url);
              startService(cacheIntent);
            }
          }
        }
        break;

      default:
        itemSelected = super.onContextItemSelected(item);
        break;
      }
    }

    return itemSelected;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
   */
  final static int DIALOG_TRACKINFO = 2;
  final static int DIALOG_PROGRESS_TRACKINFO = 3;

  /**
   * Inflates the music controls, wires the control listeners, sets up the list, restores saved
   * state, then either asks the manager to load an expandable playlist or builds a static one from
   * resource arrays right away. If the manager is still loading from an earlier instance, no new
   * request is sent, and the spinner is shown while it expands.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio156576_activity_title);

    // Inflate stub for music controls
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated view keeps the id from its own layout instead of taking the stub's
      // id.
      stub.setInflatedId(View.NO_ID);

      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Initialize controls
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);

    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    final ImageButton ibtnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (ibtnShuffle != null) {
      ibtnShuffle.setOnClickListener(this);
    }

    final ImageButton ibtnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);

    if (ibtnRepeat != null) {
      ibtnRepeat.setOnClickListener(this);
    }

    // Set up playlist view
    playlistView = (RecyclerView) findViewById(R.id.recycler);
    // Tells the RecyclerView that adapter changes do not change its own size, so they need not
    // relayout its parent.
    playlistView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    if (themeIndex == -1) {
      themeIndex = AppInfo.getThemeId(this);
    }

    boolean trackInfoPending = false;

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
      pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
      pendingRequestArg = savedInstanceState.getInt("PendingRequestArg", -1);
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

      if (pendingTrackItem != null) {
        trackInfoPending = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");

      if (statusText != null) {
        setTrackTitleText(statusText);
      }

      progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needsActionRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    pendingRefresh = false;

    if (!Audio156576_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
              R.array.Audio156576_track_types, R.array.Audio156576_track_files);

      if (playlistExpandable) {
        // Playlist is expandable; show the refresh action and load the saved playlist
        needsActionRefresh = true;
        // Max age 0 while track info is on screen or pending; otherwise 86400000 ms, that is 24
        // hours.
        long maxAgeInMilliseconds = (showingTrackInfo || trackInfoPending) ? 0L :
                86400000L;

        loadPlaylist(maxAgeInMilliseconds);
      } else {
        // Playlist is static; load it from built-in array
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        playlistBuilder.storageKey = "Audio156576/playlist_626575_417767_156576";
        Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.setTracks(this, R.array.Audio156576_track_files,
                R.array.Audio156576_track_titles, R.array.Audio156576_track_descriptions,
                R.array.Audio156576_track_types);
        resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClass = getClass().getName();
        playlist = resourceBuilder.build();

        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        // Only a fresh start recomputes the expandable flags; a restored instance already read
        // them from the bundle above.
        needsActionRefresh = playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio156576_track_types, R.array.Audio156576_track_files);
      }

      boolean expanding = Audio156576_PlaylistManager.isExpanding(this);

      if (expanding) {
        showRefreshSpinner();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Initialize ad layout
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

    AdHelper.showBanner(this, adLayout);

    // Determine rotation of device display
    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();

    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 selects the toolbar theme colors; onToolbarSwatchReady calls applyColorScheme again with
    // its body text color.
    applyColorScheme(-1);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Managed dialogs are built once per id until removeDialog. The progress dialog's cancel stops
   * the pending task and removes the dialog, so the next showDialog builds a fresh one. The info
   * dialog inflates trackInfoView here, and its OK or cancel clears showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog d = null;

    switch (id) {
    case DIALOG_PROGRESS_TRACKINFO:
      ProgressDialog progress = new ProgressDialog(this);
      d = progress;
      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);

      progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // Acts only while a task is pending; once a result has been shown, showTrackInfoDialog
          // has already cleared the task and removed this dialog.
          if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
            pendingTrackItem = null;
            removeDialog(DIALOG_PROGRESS_TRACKINFO);
          }
        }
      });
      break;

    case DIALOG_TRACKINFO:
      // Inflate track info layout
      trackInfoView = LayoutInflater.from(this)
              .inflate(R.layout.audio_track_info, null);

      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      AlertDialog dlg = builder
              .setCancelable(true)
              .setView(trackInfoView)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  showingTrackInfo = false;
                }
              })
              .setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
                }
              }).create();

      d = dlg;
      break;

    default:
      d = super.onCreateDialog(id);
      break;
    }

    return d;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Pins the share action to the toolbar unless disabled, keeps the refresh item only for
   * expandable playlists, and shows a spinner requested before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);

      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needsActionRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (progressActive) {
        showRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Cancels a running metadata task and drops the service reference, after which control paths see
   * the service as absent.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (pendingTrackInfoTask != null) {
      pendingTrackInfoTask.cancel(true);
      pendingTrackInfoTask = null;
    }

    pendingTrackItem = null;
    audioService = null;
  }

  /**
   * Share prefers the service's now-playing text, unless it is the no_track placeholder, with the
   * URI of a remote item appended; without a service track it uses the local current item through
   * buildNowPlayingText, and an empty result falls back to the app label. Repeat items act only
   * when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean itemHandled = false;

    switch (item.getItemId()) {
    case R.id.share:
      String nowPlaying = "";

      if (audioService != null && audioService.hasTrack()) {
        String trackName = audioService.getNowPlayingText();
        if (trackName != null && trackName.length() > 0 &&
                !trackName.equals(getString(R.string.no_track))) {
          nowPlaying = getString(R.string.listening_to, trackName);
        }

        // Append the item's URI when it is remote
        AudioItem audioItem = audioService.getCurrentItem();

        if (audioItem != null) {
          if (audioItem.hasUrl()) {
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }

            nowPlaying += audioItem.url;
          }
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        nowPlaying = buildNowPlayingText(playlist.getCurrent());
      }

      if (nowPlaying.length() == 0) {
        nowPlaying = getString(R.string.listening_to, AppInfo.getAppLabel(this, themeIndex));
      }

      Intent intent = new Intent(Intent.ACTION_SEND);

      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
      startActivity(intent);

      itemHandled = true;
      break;

    case R.id.stop:
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

        startService(stopIntent);
      }
      itemHandled = true;
      break;

    // Stores the visible row before expanding so refreshPlaylistView can scroll back once the new
    // playlist arrives.
    case R.id.refresh:
      savePlaybackPosition();
      expandPlaylist();
      itemHandled = true;
      break;

    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;

    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;

    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        itemHandled = true;
      }
      break;

    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        itemHandled = true;
      }
      break;

    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        itemHandled = true;
      }
      break;

    // Only tells the user there is no current track; no scrolling takes place.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      itemHandled = true;
      break;
    }

    return ((itemHandled) ? true : super.onOptionsItemSelected(item));
  }

  /**
   * Stores the visible row and player state whenever the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackPosition();
    configurationChanging = false;
  }

  @Override
  protected boolean isParentReachable() {
    return Audio156576.navigationHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /** Clears the pending track-info lookup. */
  void resetTrackInfoState() {
    pendingTrackInfoTask = null;
    pendingTrackItem = null;
  }

  /** Shows the info dialog from its top. */
  void prepareTrackInfo() {
    trackInfoScrollY = 0;
  }

  /**
   * Fills the info dialog's views from the trackInfo fields; sections without text are hidden.
   */
  void updateTrackInfoViews() {
    if (trackInfoView != null) {
      // Set track title
      TextView trackInfoTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);

      if (trackInfoTitleText != null) {
        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
          trackInfoTitleText.setText(trackInfoTitle);
        } else {
          trackInfoTitleText.setText(
                  getString(R.string.track_has_no_title));
        }
      }

      // Set track artist
      View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
      View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
      TextView trackInfoArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

      // Heading, separator line and text of each section are shown or hidden together, depending
      // on whether the matching field has text.
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (trackInfoArtistHeading != null) {
          trackInfoArtistHeading.setVisibility(View.VISIBLE);
        }

        if (trackInfoArtistLine != null) {
          trackInfoArtistLine.setVisibility(View.VISIBLE);
        }

        if (trackInfoArtistText != null) {
          trackInfoArtistText.setText(trackInfoArtist);
          trackInfoArtistText.setVisibility(View.VISIBLE);
        }
      } else {
        if (trackInfoArtistHeading != null) {
          trackInfoArtistHeading.setVisibility(View.GONE);
        }

        if (trackInfoArtistLine != null) {
          trackInfoArtistLine.setVisibility(View.GONE);
        }

        if (trackInfoArtistText != null) {
          trackInfoArtistText.setVisibility(View.GONE);
        }
      }

      // Set track album
      View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
      View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
      TextView trackInfoAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);

      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (trackInfoAlbumHeading != null) {
          trackInfoAlbumHeading.setVisibility(View.VISIBLE);
        }

        if (trackInfoAlbumLine != null) {
          trackInfoAlbumLine.setVisibility(View.VISIBLE);
        }

        if (trackInfoAlbumText != null) {
          trackInfoAlbumText.setText(trackInfoAlbum);
          trackInfoAlbumText.setVisibility(View.VISIBLE);
        }
      } else {
        if (trackInfoAlbumHeading != null) {
          trackInfoAlbumHeading.setVisibility(View.GONE);
        }

        if (trackInfoAlbumLine != null) {
          trackInfoAlbumLine.setVisibility(View.GONE);
        }

        if (trackInfoAlbumText != null) {
          trackInfoAlbumText.setVisibility(View.GONE);
        }
      }

      // Set track year
      View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
      View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
      TextView trackInfoYearText = (TextView) trackInfoView.findViewById(R.id.year_text);

      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (trackInfoYearHeading != null) {
          trackInfoYearHeading.setVisibility(View.VISIBLE);
        }

        if (trackInfoYearLine != null) {
          trackInfoYearLine.setVisibility(View.VISIBLE);
        }

        if (trackInfoYearText != null) {
          trackInfoYearText.setText(trackInfoYear);
          trackInfoYearText.setVisibility(View.VISIBLE);
        }
      } else {
        if (trackInfoYearHeading != null) {
          trackInfoYearHeading.setVisibility(View.GONE);
        }

        if (trackInfoYearLine != null) {
          trackInfoYearLine.setVisibility(View.GONE);
        }

        if (trackInfoYearText != null) {
          trackInfoYearText.setVisibility(View.GONE);
        }
      }

      // Set SHOUTcast
      View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
      TextView trackInfoShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (trackInfoShoutcastHeading != null) {
          trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
        }

        if (trackInfoShoutcastLine != null) {
          trackInfoShoutcastLine.setVisibility(View.VISIBLE);
        }

        if (trackInfoShoutcastText != null) {
          trackInfoShoutcastText.setText(trackInfoShoutcast);
          trackInfoShoutcastText.setVisibility(View.VISIBLE);
        }
      } else {
        if (trackInfoShoutcastHeading != null) {
          trackInfoShoutcastHeading.setVisibility(View.GONE);
        }

        if (trackInfoShoutcastLine != null) {
          trackInfoShoutcastLine.setVisibility(View.GONE);
        }

        if (trackInfoShoutcastText != null) {
          trackInfoShoutcastText.setVisibility(View.GONE);
        }
      }

      // Set track description
      View trackInfoDescHeading = trackInfoView.findViewById(R.id.description_heading);
      View trackInfoDescLine = trackInfoView.findViewById(R.id.description_line);
      TextView trackInfoDescText = (TextView) trackInfoView.findViewById(R.id.description_text);

      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (trackInfoDescHeading != null) {
          trackInfoDescHeading.setVisibility(View.VISIBLE);
        }

        if (trackInfoDescLine != null) {
          trackInfoDescLine.setVisibility(View.VISIBLE);
        }

        if (trackInfoDescText != null) {
          trackInfoDescText.setText(trackInfoDescription);
          trackInfoDescText.setVisibility(View.VISIBLE);

          // Posted so the saved offset is applied after this update rather than in the middle of
          // it; the offset is only restored when there is a description.
          final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

          if (sv != null) {
            sv.post(new Runnable() {
              @Override
              public void run() {
                sv.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (trackInfoDescHeading != null) {
          trackInfoDescHeading.setVisibility(View.GONE);
        }

        if (trackInfoDescLine != null) {
          trackInfoDescLine.setVisibility(View.GONE);
        }

        if (trackInfoDescText != null) {
          trackInfoDescText.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Runs on every showDialog. For the info dialog it refills the views while showingTrackInfo is
   * set. For the progress dialog it starts the lookup for pendingTrackItem: live streams through
   * OnlineMetadataTask unless the URI equals lastBadStreamUrl, assets through AssetInfoTask on a
   * descriptor opened under the playlist folder, others through FileMetadataTask; the listener
   * objects receive the results.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACKINFO && showingTrackInfo) {
      updateTrackInfoViews();
    } else if (id == DIALOG_PROGRESS_TRACKINFO) {
      // Start task
      final AudioItem dialogTrackItem = pendingTrackItem;

      if (dialogTrackItem != null) {
        // A live stream is fetched again only when its URI differs from lastBadStreamUrl.
        // Otherwise the dialog opens straight away with an empty result.
        if (dialogTrackItem.media.isLiveStream()) {
          // Only download if HTML has changed
          if (isNotLastBadStreamUrl(dialogTrackItem.url)) {
            pendingTrackItem = dialogTrackItem;

            OnlineMetadataTask.StreamInfoListener callback = new Audio156576_StreamInfoListener(this, dialogTrackItem);

            OnlineMetadataTask streamInfoTask = new OnlineMetadataTask(callback);
            pendingTrackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[] { dialogTrackItem.url });
          } else {
            showTrackInfoDialog(dialogTrackItem, StreamMetadata.empty());
          }
        } else {
          pendingTrackItem = dialogTrackItem;

          // Asynchronously load synopsis to display in track info dialog
          TrackInfoCallback callback = new Audio156576_TrackInfoListener(this, dialogTrackItem);

          if (dialogTrackItem.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
            pendingTrackInfoTask = assetInfoTask;

            try {
              String assetPath = dialogTrackItem.url;
              String audioFolder = playlist.folder;

              // Example: folder "audio" and URL "a.mp3" open "audio/a.mp3"; a null or empty folder
              // opens "a.mp3" as is.
              if (audioFolder != null && !"".equals(audioFolder)) {
                // Prepend folder name
                assetPath = audioFolder + "/" + assetPath;
              }

              AssetFileDescriptor assetFd = getAssets().openFd(assetPath);

              assetInfoTask.execute(new AssetFileDescriptor[] { assetFd });
            } catch (IOException e) {
              // If the asset cannot be opened the lookup is dropped and Audio156576_ShowItemInfo
              // is posted with the item instead.
              e.printStackTrace();
              pendingTrackInfoTask = null;
              pendingTrackItem = null;

              if (handler != null) {
                handler.post(new Audio156576_ShowItemInfo(this, dialogTrackItem));
              }
            }
          } else {
            FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);
            pendingTrackInfoTask = fileMetadataTask;
            fileMetadataTask.execute(new String[] { dialogTrackItem.url });
          }
        }
      } else {
        // No pending item; dismiss the progress dialog
        if (handler != null) {
          // No item to look up, so Audio156576_ShowTrackInfoError is posted to the handler.
          handler.post(new Audio156576_ShowTrackInfoError(this));
        }
      }
    }
  }

  /**
   * Checks the sub-menu items that match the saved shuffle and repeat modes each time the menu is
   * about to show.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Set shuffle mode state
    final MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);

    if (shuffleModeMenu != null) {
      SubMenu subMenu = shuffleModeMenu.getSubMenu();

      if (subMenu != null) {
        // The checked item follows the saved shuffle mode: "off" for sequential play, else "on".
        final MenuItem shuffleModeMenuItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on);

        if (shuffleModeMenuItem != null) {
          shuffleModeMenuItem.setChecked(true);
        }
      }
    }

    // Set repeat mode state
    final MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);

    if (repeatModeMenu != null) {
      SubMenu subMenu = repeatModeMenu.getSubMenu();

      if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();

        // id ends as one of the three repeat items; any other mode falls back to the off item.
        int id = 0;

        switch (mode) {
        case OFF:
          id = R.id.repeat_mode_off;
          break;

        case ONE_TRACK:
          id = R.id.repeat_mode_single;
          break;

        case ALL_TRACKS:
          id = R.id.repeat_mode_all;
          break;

        default:
          id = R.id.repeat_mode_off;
          break;
        }

        final MenuItem repeatModeMenuItem = subMenu.findItem(id);

        if (repeatModeMenuItem != null) {
          repeatModeMenuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Continues the stored request when storage permission is granted; an empty results array counts
   * as denial. The pending pair is cleared in every case, including unknown request codes passed
   * to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    switch (requestCode) {
    case REQUEST_SET_RINGTONE:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
      }
      break;

    case REQUEST_SET_NOTIFICATION_SOUND:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;

    case REQUEST_SET_ALARM_SOUND:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
      }
      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }

    pendingRequestCode = -1;
    pendingRequestArg = -1;
  }

  /**
   * For expandable playlists, resumes from the manager's status: EXPANDED expands again, SAVED
   * reloads with a 24-hour max age, any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdHelper.refresh();

      PlaylistStatus status = Audio156576_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Marks that the activity is being kept across a configuration change; onPause clears the flag
   * again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configurationChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys match those onCreate reads, so the pending lookup, the permission request, the info
   * dialog content and the spinner state survive recreation.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }

    outState.putString("LastBad7Html", lastBadStreamUrl);
    // A sound request still waiting for a permission answer outlives recreation.
    outState.putInt("PendingRequestCode", pendingRequestCode);
    outState.putInt("PendingRequestArg", pendingRequestArg);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View v = trackInfoView.findViewById(R.id.scrollview);

        if (v != null) {
          // The scroll offset is read only while the info dialog shows; otherwise the key is left
          // out and onCreate falls back to 0.
          trackInfoScrollY = v.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressActive);
    outState.putBoolean("NeedRefreshAction", needsActionRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the audio service unless a bind is already done or requested, binds the cache service,
   * registers each of the four receivers only if not yet registered, and refreshes the seek bar.
   * Each step has a counterpart in onStop.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getDefaultPlayerType(this);

    // If not bound to service, kick off playback service
    if (!this.serviceBound && !this.serviceBindRequested) {
      this.serviceBindRequested = true;

      Intent startIntent = new Intent("com.meldetec.suaraburungkakatuaoffline.audio.action.START",
              null,
              this,
              AudioService.class);

      startIntent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.PLAYER_TYPE", 0);
      bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      // Storing bindService's result means a bind that failed is not unbound in onStop.
      cacheServiceBound = bindService(new Intent("com.meldetec.suaraburungkakatuaoffline.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Register broadcast receiver
    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.meldetec.suaraburungkakatuaoffline.broadcast.STATE_CHANGED");

      filter.addAction("com.meldetec.suaraburungkakatuaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.meldetec.suaraburungkakatuaoffline.broadcast.POSITION_CHANGED");
      filter.addAction("com.meldetec.suaraburungkakatuaoffline.broadcast.TRACK_CHANGED");
      filter.addAction("com.meldetec.suaraburungkakatuaoffline.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      AudioServiceReceiver localReceiver = new AudioServiceReceiver();

      if (localReceiver != null) {
        this.audioServiceReceiver = localReceiver;
        registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    // Register ringtone receiver
    if (this.ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.meldetec.suaraburungkakatuaoffline.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.meldetec.suaraburungkakatuaoffline.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      SetRingtoneReceiver localReceiver = new SetRingtoneReceiver();

      if (localReceiver != null) {
        this.ringtoneReceiver = localReceiver;
        registerReceiver(this.ringtoneReceiver, filter);
      }
    }

    // Register playlist manager receiver
    if (this.playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
              "com.meldetec.suaraburungkakatuaoffline.Audio156576.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.meldetec.suaraburungkakatuaoffline.Audio156576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.meldetec.suaraburungkakatuaoffline.Audio156576.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.meldetec.suaraburungkakatuaoffline.Audio156576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.meldetec.suaraburungkakatuaoffline.Audio156576.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      PlaylistManagerReceiver localReceiver = new PlaylistManagerReceiver();

      if (localReceiver != null) {
        this.playlistReceiver = localReceiver;
        registerReceiver(this.playlistReceiver, filter);
      }
    }

    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter(AudioCacheService.DOWNLOADED);
      filter.addAction(AudioCacheService.ALREADY_IN_CACHE);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      registerReceiver(cacheReceiver, filter);
    }

    // audioService survives onStop, so after a restart this refreshes from the earlier reference;
    // the connection callback calls updateSeekBar again once the bind completes.
    updateSeekBar();
  }

  /**
   * Saves an expandable playlist unless a save is already running, cancels the cache sync, unbinds
   * and unregisters everything onStart set up, stops the blink with the time left visible, and
   * drops cached views so the next start looks them up again.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && (!Audio156576_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbind from service
    if (this.serviceBound || this.serviceBindRequested) {
      unbindService(this.audioServiceConnection);
      this.serviceBound = false;
      this.serviceBindRequested = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }

    // Unregister audio service broadcast receiver
    if (this.audioServiceReceiver != null) {
      unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    // Unregister ringtone broadcast receiver
    if (this.ringtoneReceiver != null) {
      unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }

    // Unregister playlist manager broadcast receiver
    if (this.playlistReceiver != null) {
      unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    if (cacheReceiver != null) {
      unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    // The blink starts again when the service reconnects paused.
    if (blinkTimer != null && timeCurrentView != null) {
      blinkTimer.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }

    trackTitleView = null;
    seekBar = null;

    hideRefreshSpinner();
  }

  /**
   * Replaces the refresh icon with a progress view when the menu item exists; otherwise records
   * the request in progressActive for onCreateOptionsMenu. progressActive is true only while a
   * spinner is still owed.
   */
  private void showRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem,
              R.layout.actionbar_indeterminate_progress);

      progressActive = false;
    } else {
      progressActive = true;
    }
  }

  /**
   * Restores the refresh icon and clears any owed spinner request.
   */
  private void hideRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }

    progressActive = false;
  }

  /**
   * The activity's playlist; replaced by the manager's playlist on load or expand, and by the
   * service's object when the two match on connection.
   */
  private Playlist playlist;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for the cache service's download broadcasts and unregistered in onStop.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // A finished or already cached download is played when it was asked for with autoplay.
      if ((AudioCacheService.DOWNLOADED.equals(action) || AudioCacheService.ALREADY_IN_CACHE.equals(action))
          && intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false) && playlist != null) {
        // The URI is looked up in the local playlist; a URI it does not hold yields -1 and is
        // ignored.
        int index = playlist.indexOf(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        if (index >= 0) {
          playTrack(index);
        }
      }
    }
  }

  /**
   * Registered in onStart for SetRingtoneService's success and error broadcasts; neither branch
   * does anything.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.meldetec.suaraburungkakatuaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.meldetec.suaraburungkakatuaoffline.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * LOADED and EXPANDED install the manager's playlist with the saved shuffle and repeat modes,
   * sync it into the service and redraw the list and icons. LOADED also saves the merged playlist,
   * refreshes the seek bar and restarts the blink if the service is paused on this playlist.
   * NOT_LOADED falls back to expanding; EXPANDED and an ERROR_EXPANDING error hide the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.meldetec.suaraburungkakatuaoffline.Audio156576.PlaylistManager.broadcast.PLAYLIST_LOADED"
              .equals(action)) {
        // Whether the service should take over the loaded playlist
        boolean isSamePlaylist = false;

        // Checked before playlist is replaced, against the old local playlist: a service with no
        // playlist, or one matching the old list, takes over the new playlist below.
        if (audioService != null && (audioService.getPlaylist() == null ||
                audioService.getPlaylist().matches(playlist))) {
          isSamePlaylist = true;
        }

        // Assign local state to members during load
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio156576_PlaylistManager.getPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // Save merged playlist
          savePlaylist();

          if (isSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }

          // Refresh controls
          updateSeekBar();

          if (audioService != null) {
            if (isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      } else if ("com.meldetec.suaraburungkakatuaoffline.Audio156576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
              .equals(action)) {
        expandPlaylist();
      } else if ("com.meldetec.suaraburungkakatuaoffline.Audio156576.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
              .equals(action)) {
        // Whether the service should take over the expanded playlist
        boolean isSamePlaylist = false;

        if (audioService != null && (audioService.getPlaylist() == null ||
                audioService.getPlaylist().matches(playlist))) {
          isSamePlaylist = true;
        }

        // Assign local state to members during load
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio156576_PlaylistManager.getPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (isSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
        }

        hideRefreshSpinner();
      } else if ("com.meldetec.suaraburungkakatuaoffline.Audio156576.PlaylistManager.broadcast.PLAYLIST_SAVED"
              .equals(action)) {
      } else if ("com.meldetec.suaraburungkakatuaoffline.Audio156576.PlaylistManager.broadcast.ERROR"
              .equals(action)) {
        String status = intent.getStringExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.STATUS");

        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

          switch (playlistStatus) {
          case ERROR_EXPANDING:
            hideRefreshSpinner();
            break;

          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Ignores every broadcast unless the service plays this activity's playlist. STATE_CHANGED
   * updates title, buttons, seek bar and blink for the new state and redraws the list;
   * POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the
   * message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      // Validate receipt of relevant broadcast event
      String action = intent.getAction();

      if (isPlayingCurrentPlaylist()) {
        if ("com.meldetec.suaraburungkakatuaoffline.broadcast.STATE_CHANGED".equals(action)) {
          // Broadcast state change
          String stateName = intent.getStringExtra("com.meldetec.suaraburungkakatuaoffline.extra.STATE");
          intent.getIntExtra("com.meldetec.suaraburungkakatuaoffline.extra.PLAYER_TYPE", 0);
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

          switch (state) {
          case Preparing:
            if (audioService != null) {
              setTrackTitleText(audioService.getNowPlayingText());
            }

            updatePlayPauseVisibility(true);

            if (blinkTimer != null) {
              if (timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            break;

          case Playing:
            updateSeekBar();
            updatePlayPauseVisibility(true);

            if (blinkTimer != null) {
              if (timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
            }
            break;

          // Paused is the only state that starts the blink; Preparing, Playing and Stopped stop it
          // and force the time text visible.
          case Paused:
            // Update playback controls
            updatePlayPauseVisibility(false);

            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;

          case Stopped:
            // Reset progress bar
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");

            // Update playback controls
            updatePlayPauseVisibility(false);

            if (blinkTimer != null) {
              if (timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
            }

            // After a stop the title is blanked unless it already shows the no_track text.
            if (statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {
              setTrackTitleText("");
            }
            break;

          default:
            break;
          }

          RecyclerView.Adapter adapter = playlistView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.meldetec.suaraburungkakatuaoffline.broadcast.POSITION_CHANGED".equals(action)) {
          // Show current position in seek bar
          if (seekBar != null) {
            int msec = intent.getIntExtra("com.meldetec.suaraburungkakatuaoffline.extra.SEEK_POSITION", 0);

            seekBar.setProgress(msec);
            setCurrentTimeText(TimeFormatter.format(msec));
          }
        } else if ("com.meldetec.suaraburungkakatuaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // Update track title
          String trackTitle = intent.getStringExtra("com.meldetec.suaraburungkakatuaoffline.extra.NOW_PLAYING_TEXT");

          // Empty text shows no_track; while the service is stopped, new text is replaced by an
          // empty title unless the title already shows no_track.
          if (trackTitle == null || trackTitle.length() == 0) {
            trackTitle = getString(R.string.no_track);
          } else {
            if (audioService != null) {
              if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  trackTitle = "";
                }
              }
            }
          }

          setTrackTitleText(trackTitle);
        } else if ("com.meldetec.suaraburungkakatuaoffline.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.meldetec.suaraburungkakatuaoffline.broadcast.ERROR".equals(action)) {
          String message = intent.getStringExtra("com.meldetec.suaraburungkakatuaoffline.extra.ERROR_MESSAGE");

          if (message != null) {
            setTrackTitleText(message);
          }
        }
      }
    }
  }

  /** Defines callbacks for service binding, passed to bindService(). */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {

    // Stores the service from the binder, refreshes the seek bar and starts the blink if the
    // service is paused, then syncs playlists and updates the shuffle and repeat icons.
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // Called when the connection with the service is established
      audioService = (AudioService) ((ServiceBinder) service).reference.get();
      serviceBound = true;

      updateSeekBar();

      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      if ((playlist != null) && (audioService != null)) {
        // Synchronize service playlist with activity playlist
        Playlist servicePlaylist = audioService.getPlaylist();

        // An empty service takes the local playlist; a service already holding a matching playlist
        // keeps it, and the activity switches to that same object so both share one current index
        // and state.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          // New playlist
          audioService.setPlaylist(playlist);
          audioService.trackIndex = 0;
          audioService.setAutoAdvance(false);
        } else {
          // Preserve playlist reference
          if (playlist.matches(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.trackIndex = 0;
            audioService.setAutoAdvance(false);

            AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();

            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }

        // Plays row 0 if a refresh asked for autoplay before the service was connected.
        if (pendingRefresh) {
          playTrack(0);
          pendingRefresh = false;
        }
      }

      // Update shuffle/repeat icons
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    // Only serviceBound drops; serviceBindRequested stays set, so onStop still unbinds this
    // connection.
    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Called when the connection with the service disconnects unexpectedly
      serviceBound = false;
    }
  };
}
