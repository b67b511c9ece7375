package com.brametix.ringtonesmobilelegends;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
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

/** Displays a list of audio tracks that the user can play and optionally set as a ringtone,
 *  notification sound, or alarm sound.
 */
public class Audio361098 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;

	/**  Helper object for general tasks. */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/** Reference to the background service that manages the audio playlist and playback. */
	private AudioService audioService;
	private boolean serviceBound = false;
	private int toolbarColor;

	/** Reference to the cache manager service. */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheBindingHelper cacheListener;

	/** List of tracks. */
	protected RecyclerView recyclerView;
	/** Layout manager for the list of tracks. */
	protected LinearLayoutManager layoutManager;

	/** Background task that updates the cache state of the tracks. */
	private CacheUpdateTask cacheUpdateTask;

	/** Value passed to SourceNameResolver to get the name used when sharing. Resolved in onCreate()
	 *  if it's still -1.
	 */
	int fallbackNameRes = -1;

	/** The track item we're getting track info for. Non-null while track info has been requested. */
	AudioItem pendingTrackInfoItem;

	/** Dialog box that shows a spinner while we get the track info. */
	private final static int METADATA_DIALOG = 3;

	/** Dialog box that displays track info to the user. */
	private final static int DIALOG_TRACK_INFO = 2;

	/** Background task that gets track info for an item in the list of tracks. */
	TrackInfoTask trackInfoTask;

	// Request codes for runtime permissions.
	private static final int CHECK_STORAGE_FOR_RINGTONE_REQUEST = 1;
	private static final int CHECK_STORAGE_REQUEST = 2;
	private static final int CHECK_STORAGE_FOR_ALARM_REQUEST = 3;
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/** Maximum age of a saved playlist before it's reloaded (one day). */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	// Pending permission check.
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/** Checks if the user has granted WRITE_EXTERNAL_STORAGE permission. If so, this method
	 *  sets the ringtone or sound described by the specified request type for the specified
	 *  track in the playlist. Otherwise it requests the permission and defers the operation.
	 *
	 *  @param permissionType The request code identifying the operation.
	 *  @param trackNumber    A non-negative track number.
	 */
	private void requestStoragePermission( int permissionType, int trackNumber ) {
		// The pending type and track are stored first because the dialog callbacks,
		// onActivityResult() and onRequestPermissionsResult() read them after this method has
		// returned.
		pendingPermissionType = permissionType;
		pendingPermissionTrack = trackNumber;
		if( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
			if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				// Ask the user to grant the permission.
				String message = getString( R.string.file_save_permission_request );
				showConfirmDialog( message,
								   new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						// Both buttons share this listener. Any button other than the positive one
						// drops the deferred operation.
						switch( whichButton ) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions( Audio361098.this,
									new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionType );
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						// The deferred operation won't be performed, so clear its record.
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				} );
			} else {
				// With no rationale to show (first request, or the user chose not to be asked
				// again), the system request is made directly. The request code doubles as the
				// operation type.
				ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType );
			}
		} else {
			// We've already been granted the necessary permissions, so perform the deferred
			// operation now.
			switch( permissionType ) {
				case CHECK_STORAGE_FOR_RINGTONE_REQUEST:
					setRingtoneOrSound( trackNumber, RingtoneManager.TYPE_RINGTONE );
					break;
				case CHECK_STORAGE_REQUEST:
					setRingtoneOrSound( trackNumber, RingtoneManager.TYPE_NOTIFICATION );
					break;
				case CHECK_STORAGE_FOR_ALARM_REQUEST:
					setRingtoneOrSound( trackNumber, RingtoneManager.TYPE_ALARM );
					break;
			}
			// Clear the record of the operation since we've now done it.
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/** Asks the user to let the app modify system settings. The operation is deferred until the
	 *  settings screen returns to onActivityResult().
	 */
	private void requestWriteSettingsPermission( int permissionType, int trackNumber ) {
		pendingPermissionType = permissionType;
		pendingPermissionTrack = trackNumber;
		String message = getString( R.string.write_settings_permission_request );
		showConfirmDialog( message,
						   new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int whichButton ) {
				switch( whichButton ) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
						intent.setData( Uri.parse( "package:com.brametix.ringtonesmobilelegends" ) );
						startActivityForResult( intent, WRITE_SETTINGS_REQUEST );
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel( DialogInterface dialog ) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		} );
	}

	/** Shows a dialog box with the specified message and OK and Cancel buttons. */
	private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
		new AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener )
				.setOnCancelListener( cancelListener ).create().show();
	}

	/** Starts playing the track at the specified index. */
	private void playTrackAt( int index ) {
		// Set the current track in the Playlist object.
		if( playlist != null ) {
			// The index is set even when the adapter has no item there. In that case nothing is
			// sent to the service.
			playlist.setCurrentIndex( index );
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selected = ( adapter != null ) ? adapter.getItem( index ) : null;
		if( selected != null ) {
			// Nothing is sent while the service isn't connected.
			if( audioService != null ) {
				audioService.setPlaylist( playlist );

				// Make sure the service starts playing from the beginning of the track.
				audioService.startPosition = 0;
				audioService.setAutoPlay( false );

				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				intent.putExtra( "com.brametix.ringtonesmobilelegends.extra.TRACK_INDEX", index );
				startService( intent );

				// Forget the track title view so that the title is looked up again.
				trackTitleView = null;

				// If we're not bound to the service, bind to it now.
				if( serviceBound == false ) {
					// The play intent doubles as the binding intent.
					serviceBindingStarted = true;
					bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	/** Calls the SetRingtoneService to perform the action of setting a ringtone or sound. */
	private void setRingtoneOrSound( int index, int type ) {
		// Make sure the current device has external storage before launching the service.
		String state = Environment.getExternalStorageState();
		// Sound files need mounted external storage. Any other state is reported with the sound
		// type's name.
		if( Environment.MEDIA_MOUNTED.equals( state ) ) {
			// Make sure we have a valid playlist.
			if( playlist != null ) {
				// Make sure we have a selected track item.
				AudioItem selectedItem = null;
				// An out-of-range index leaves selectedItem null and shows the "could not get
				// selected item" toast.
				if( playlist.isValidIndex( index ) ) {
					selectedItem = playlist.getItem( index );
				}
				if( selectedItem != null ) {
					// Live streams can't be set as a ringtone or sound.
					if( selectedItem.type.isLive() ) {
						String text = getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) );
						Toast.makeText( this, text, Toast.LENGTH_LONG ).show();
					} else {
						// A ringtone needs a phone. Notification and alarm sounds are set on any
						// device.
						if( hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE ) {
							// Set up an intent that can be passed to the service.
							Intent intent = new Intent( this, SetRingtoneService.class );
							// The extras carry the item, the playlist's folder and the
							// RingtoneManager type.
							intent.putExtra( "com.brametix.ringtonesmobilelegends.SetRingtoneService.AUDIO_ITEM", selectedItem );
							intent.putExtra( "com.brametix.ringtonesmobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
							intent.putExtra( "com.brametix.ringtonesmobilelegends.SetRingtoneService.RINGTONE_TYPE", type );

							// Start the service in the background.
							startService( intent );
						} else {
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						}
					}
				} else {
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			} else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		} else {
			String text = getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type ) );
			Toast.makeText( this, text, Toast.LENGTH_LONG ).show();
		}
	}

	/** Stores a reference to the Playlist we should be using for the activity.  */
	private Playlist playlist;

	/** Display rotation when the activity was created. */
	private int rotation = -1;

	/** Whether or not to allow the user to set tracks as the ringtone. */
	private boolean ringtoneAllowed = true;

	/** Whether or not to allow the user to set tracks as the notification sound. */
	private boolean notificationAllowed = true;

	/** Whether or not to allow the user to set tracks as the alarm sound. */
	private boolean alarmAllowed = true;

	/** Whether or not to allow the user to share the tracks in the playlist. */
	private boolean shareAllowed = true;

	/** Whether or not to include the Share option menu. */
	private boolean shareAvailable = true;

	/** The podcast playback mode read from the preferences in onStart(). */
	private PlayerType playbackMode = PlayerType.STREAM;

	// --- Storage for instance data ---

	/** Track index that we should automatically start playing, set via the "AutoPlayTrack"
	 *  Intent extra. -1 if no track should be played automatically.
	 */
	private int autoPlayTrack = -1;

	/** Whether the playlist should automatically start playing at track 0. */
	private boolean pendingAutoPlay;

	/** Whether the playlist is expandable, i.e. managed by the PlaylistManager. */
	private boolean playlistExpandable;

	/** Options menu item that shows the refresh progress. */
	private MenuItem refreshMenuItem;

	/** Whether the refresh progress should be shown once the refresh menu item is ready. */
	private boolean progressShowing;

	/** Whether the options menu should contain the refresh item. */
	private boolean needRefreshAction;

	/** Whether the user is currently viewing info about a track. */
	boolean showingTrackInfo;

	/** Whether the activity is being retained over a configuration change. */
	private boolean retainingInstance;

	@Override
	protected boolean isParentReachable() {
		return( parentChecker.isReachable( this, "material" ) );
	}

	@Override
	public String[] getParentClassNamesArray() {
		return( getResources().getStringArray( R.array.activity_000_classes ) );
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return( false );
	}

	@Override
	protected boolean isToolbarEnabled() {
		return( true );
	}

	@Override
	protected boolean isDetailActivity() {
		return( false );
	}

	/** Returns the activity's preferences. */
	private SharedPreferences getPrefs() {
		// For this package the file is named "com.brametix.ringtonesmobilelegends.AudioActivity".
		// Repeat and shuffle modes are kept here, apart from the list position that
		// savePlaybackState() stores.
		return( getSharedPreferences( getClass().getPackage().getName() + ".AudioActivity", Context.MODE_PRIVATE ) );
	}

	/** Returns a custom Analytics event name specific to the current activity. */
	private static String getEventName() {
		// Yields "audio_event".
		return( "Audio".toLowerCase() + "_event" );
	}

	/** Returns an Analytics activity type specific to Audio published activities. */
	@Override
	protected String getActivityTypeForAnalytics() {
		return( "Audio" );
	}

	/** Returns an Analytics activity title specific to Audio activities. */
	@Override
	protected String getActivityTitleForAnalytics() {
		return( getString( R.string.Audio361098_activity_title ) );
	}

	/** Saves the list position, the playback state and the current track. */
	private void savePlaybackState() {
		if( layoutManager != null ) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) is saved as 0, so refreshList() never scrolls to a negative
			// position.
			if( listIndex == RecyclerView.NO_POSITION ) {
				listIndex = 0;
			}
			// getPreferences() is the activity's own store, and refreshList() reads LIST_INDEX
			// from that same store. Repeat and shuffle modes are kept in getPrefs()
			// instead.
			SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );

			if( preferences != null ) {
				SharedPreferences.Editor editor = preferences.edit();
				if( editor != null ) {
					editor.putInt( LIST_INDEX, listIndex );
					if( playlist != null ) {
						editor.putString( PLAYER_STATE, playlist.playerState.name() );
						editor.putInt( CURRENT_TRACK, playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	/** Returns the active repeat mode. The stored repeat mode is used if there is one; otherwise
	 *  the playlist's or the service's repeat mode, or RepeatMode.OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences preferences = getPrefs();
		if( preferences != null ) {
			// A stored value must be a RepeatMode constant name; valueOf throws
			// IllegalArgumentException for any other string. When nothing is stored, OFF is used.
			String value = preferences.getString( REPEAT_MODE, Playlist.RepeatMode.OFF.name() );
			result = Playlist.RepeatMode.valueOf( value );
		}

		if( result == null ) {
			if( playlist != null ) {
				result = playlist.repeatMode;
			} else if( audioService != null ) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return( result );
	}

	/** Returns the active shuffle mode. The stored shuffle mode is used if there is one; otherwise
	 *  the playlist's or the service's shuffle mode, or ShuffleMode.SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences preferences = getPrefs();
		if( preferences != null ) {
			// Stored under the key "PLAYLIST_MODE". The value must be a ShuffleMode constant name,
			// and SEQUENTIAL is used when nothing is stored.
			String value = preferences.getString( SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name() );
			result = Playlist.ShuffleMode.valueOf( value );
		}

		if( result == null ) {
			if( playlist != null ) {
				result = playlist.shuffleMode;
			} else if( audioService != null ) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return( result );
	}

	/** Refreshes the RecyclerView that displays the current playlist's items. */
	private void refreshList() {
		if( recyclerView == null ) {
			return;
		}

		// Create the adapter if the list doesn't have one yet; otherwise hand the adapter the
		// current playlist.
		if( recyclerView.getAdapter() == null ) {
			PlaylistAdapter playlistAdapter = new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio361098 );
			recyclerView.setAdapter( playlistAdapter );
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if( playlistAdapter != null ) {
				playlistAdapter.setPlaylist( playlist );
			}
		}

		SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
		if( preferences != null ) {
			int listIndex = preferences.getInt( LIST_INDEX, 0 );
			if( layoutManager != null ) {
				layoutManager.scrollToPosition( listIndex );
			}
		}

		// Start playing the auto-play track (or track 0) if the service is active or stopped, or
		// paused on another playlist.
		if( playlist != null && audioService != null ) {
			if( autoPlayTrack >= 0 ) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean servicePlayingPlaylist = playlist.sameAs( servicePlaylist );

				// && binds tighter than ||, so this plays when the service is active or stopped, or
				// when it is paused on a different playlist. A service paused on this same
				// playlist is left alone.
				if( audioService.isActive() || audioService.isStopped() || audioService.isPaused() && !servicePlayingPlaylist ) {
					playTrackAt( autoPlayTrack );
				}
				// The auto-play request is used up here even when nothing was played, so it fires
				// at most once.
				autoPlayTrack = -1;
			} else if( pendingAutoPlay ) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean servicePlayingPlaylist = playlist.sameAs( servicePlaylist );

				// Same condition as above, applied to track 0.
				if( audioService.isActive() || audioService.isStopped() || audioService.isPaused() && !servicePlayingPlaylist ) {
					playTrackAt( 0 );
				}
			} else {
				return;
			}
			pendingAutoPlay = false;
		}
	}

	@Override
	public void onCreateContextMenu( ContextMenu contextMenu, int itemIndex ) {
		if( playlist != null && playlist.isValidIndex( itemIndex ) ) {
			// Get the selected item from the playlist.
			AudioItem item = playlist.getItem( itemIndex );

			if( item != null ) {
				// Set the context menu title.
				contextMenu.setHeaderTitle( item.title );

				// The item id is the track index, which onContextItemSelected() reads back with
				// getItemId().
				contextMenu.add( MENU_GROUP_TRACK_INFO, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info );
			} else {
				// An item that is null still gets the menu, but without a track info entry.
				contextMenu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			// Add the menu items that let the user set the selected item as the ringtone, a
			// notification sound, or an alarm, and share it.
			if( ringtoneAllowed && hasPhoneService() ) {
				// The ringtone entry is offered only on devices with a phone.
				contextMenu.add( MENU_GROUP_RINGTONE, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone );
			}
			if( notificationAllowed ) {
				contextMenu.add( MENU_GROUP_NOTIFICATION_SOUND, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound );
			}
			if( alarmAllowed ) {
				contextMenu.add( MENU_GROUP_ALARM_SOUND, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound );
			}
			if( shareAllowed ) {
				contextMenu.add( MENU_GROUP_SHARE, itemIndex, Menu.NONE, R.string.audio_context_menu_share );
			}
		}
	}

	@Override
	public void onItemClick( int index ) {
		// If the user selected a header item in the list, return without doing anything.
		if( index < 0 ) {
			return;
		}

		playTrackAt( index );

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		// Check the Shuffle submenu item that matches the current shuffle mode.
		MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
		if( shuffleItem != null ) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();

			if( shuffleMenu != null ) {
				int id = ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
				MenuItem item = shuffleMenu.findItem( id );
				if( item != null ) {
					item.setChecked( true );
				}
			}
		}

		// Check the Repeat submenu item that matches the current repeat mode.
		MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
		if( repeatItem != null ) {
			SubMenu repeatMenu = repeatItem.getSubMenu();

			if( repeatMenu != null ) {
				int id = R.id.repeat_mode_off;
				switch( getRepeatMode() ) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = repeatMenu.findItem( id );
				if( item != null ) {
					item.setChecked( true );
				}
			}
		}

		return( super.onPrepareOptionsMenu( menu ) );
	}

	/** Responds to clicks on the player controls. */
	@Override
	public void onClick( View view ) {
		if( view == null ) {
			return;
		}

		int id = view.getId();
		if( id == R.id.play ) {
			if( audioService != null ) {
				audioService.setPlaylist( playlist );

				// Make sure the service starts playing from the beginning of the track.
				audioService.startPosition = 0;

				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				// Without a playlist, track 0 is requested.
				intent.putExtra( "com.brametix.ringtonesmobilelegends.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
				intent.putExtra( "com.brametix.ringtonesmobilelegends.extra.PLAYER_TYPE", 0 );
				startService( intent );

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if( id == R.id.pause ) {
			if( audioService != null ) {
				Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		} else if( id == R.id.stop ) {
			if( audioService != null ) {
				Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		} else if( id == R.id.prev ) {
			// If the service is playing the playlist, tell it to go to the previous track.
			// Otherwise simply move to the previous track in the playlist.
			if( isServicePlayingPlaylist() ) {
				Intent intent = new Intent( audioService.previousAction(), null, this, audioService.getClass() );
				startService( intent );
			} else if( playlist != null ) {
				// Only the playlist's current index moves. The adapter redraw shows the new
				// current track.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else {
				String text = getString( R.string.error_no_playlist );
				Toast.makeText( this, text, Toast.LENGTH_LONG ).show();
			}
		} else if( id == R.id.next ) {
			// If the service is playing the playlist, tell it to go to the next track.
			// Otherwise simply move to the next track in the playlist.
			if( isServicePlayingPlaylist() ) {
				Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
				startService( intent );
			} else if( playlist != null ) {
				playlist.advance( Playlist.AdvanceReason.MANUAL );
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else {
				String text = getString( R.string.error_no_playlist );
				Toast.makeText( this, text, Toast.LENGTH_LONG ).show();
			}
		} else if( id == R.id.indicator_shuffle ) {
			// If shuffle is currently off, turn it on; otherwise turn it off.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
				String text = getString( R.string.audio_shuffle_is_on );
				setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, text );
			} else {
				String text = getString( R.string.audio_shuffle_is_off );
				setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, text );
			}
		} else if( id == R.id.indicator_repeat ) {
			// Cycle through repeat off, repeat one track and repeat all tracks.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			String text = "";
			switch( repeatMode ) {
				case ALL_TRACKS:
					text = getString( R.string.repeat_is_off );
					setRepeatMode( Playlist.RepeatMode.OFF, text );
					break;
				case ONE_TRACK:
					text = getString( R.string.repeating_all_songs );
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, text );
					break;
				case OFF:
				default:
					text = getString( R.string.repeating_current_song );
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, text );
					break;
			}
		}
	}

	/** Returns a "listening to" text describing the specified item, suitable for sharing. */
	private String buildNowPlayingText( AudioItem item ) {
		String result = "";
		if( item != null ) {
			String title = item.title;
			if( title != null && title.length() > 0 ) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Append the artist, album and year in parentheses to the title.
				if( hasArtist || hasAlbum || hasYear ) {
					// Example: title "Song", artist "Band" and album "Live" give "Song (Band,
					// Live)". Only an album gives "Song (Live)".
					title += " (";

					if( hasArtist ) {
						title += artist;

						if( hasAlbum ) {
							title += ", ";
							title += album;
						}

						if( hasYear ) {
							title += ", ";
							title += year;
						}
					} else if( hasAlbum ) {
						title += album;

						if( hasYear ) {
							title += ", ";
							title += year;
						}
					} else if( hasYear ) {
						title += year;
					}

					title += ")";
				}

				result = title;

				// If the track is remote, append its URI.
				if( item.hasShareableLink() ) {
					// A remote item adds a space and its URI after the title.
					if( result.length() > 0 ) {
						result += " ";
					}
					result += item.uri;
				}
			} else {
				// Without a title, only the URI is used. With neither, the listening_to text wraps
				// an empty string.
				String uri = item.uri;
				if( uri != null && uri.length() > 0 ) {
					result = item.uri;
				}
			}
		}

		// Every result is wrapped in the listening_to format string.
		result = getString( R.string.listening_to, result );
		return( result );
	}

	/** Responds to selections from the context menu of a track. */
	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		boolean result = true;

		// Item ids are track indexes, set by contextMenu.add() in onCreateContextMenu(), and the
		// group id selects the action. Setting a sound takes two grants in this order:
		// write-settings access, then storage permission. Each step records the pending type and
		// track.
		int id = item.getItemId();
		// A menu item ID of -1 is reported for sub-menus.
		if( id != -1 ) {
			int groupId = item.getGroupId();
			switch( groupId ) {
				case MENU_GROUP_TRACK_INFO: {
					if( playlist != null ) {
						AudioItem selectedItem = playlist.getItem( id );
						if( selectedItem != null ) {
							selectedItem.type.isLive();
							pendingTrackInfoItem = selectedItem;
							showDialog( METADATA_DIALOG );
						}
					}
					break;
				}
				case MENU_GROUP_RINGTONE: {
					if( ringtoneAllowed ) {
						// Setting a sound requires permission to write the system settings.
						if( canWriteSettings() ) {
							requestStoragePermission( CHECK_STORAGE_FOR_RINGTONE_REQUEST, id );
						} else {
							requestWriteSettingsPermission( CHECK_STORAGE_FOR_RINGTONE_REQUEST, id );
						}
					}
					break;
				}
				case MENU_GROUP_NOTIFICATION_SOUND: {
					if( notificationAllowed ) {
						if( canWriteSettings() ) {
							requestStoragePermission( CHECK_STORAGE_REQUEST, id );
						} else {
							requestWriteSettingsPermission( CHECK_STORAGE_REQUEST, id );
						}
					}
					break;
				}
				case MENU_GROUP_ALARM_SOUND: {
					if( alarmAllowed ) {
						if( canWriteSettings() ) {
							requestStoragePermission( CHECK_STORAGE_FOR_ALARM_REQUEST, id );
						} else {
							requestWriteSettingsPermission( CHECK_STORAGE_FOR_ALARM_REQUEST, id );
						}
					}
					break;
				}
				case MENU_GROUP_SHARE: {
					if( shareAllowed ) {
						Intent shareIntent = null;
						if( playlist != null ) {
							AudioItem selectedItem = playlist.getItem( id );
							if( selectedItem != null ) {
								String text = buildNowPlayingText( selectedItem );
								if( text.length() == 0 ) {
									String sourceName = SourceNameResolver.resolveName( this, fallbackNameRes );
									text = getString( R.string.listening_to, sourceName );
								}

								shareIntent = new Intent( Intent.ACTION_SEND );
								shareIntent.setType( "text/plain" );
								shareIntent.putExtra( Intent.EXTRA_TEXT, text );
							} else {
								String text = getString( R.string.error_could_not_get_selected_item );
								Toast.makeText( this, text, Toast.LENGTH_LONG ).show();
							}
						} else {
							String text = getString( R.string.error_no_playlist );
							Toast.makeText( this, text, Toast.LENGTH_LONG ).show();
						}

						if( shareIntent != null ) {
							startActivity( shareIntent );
						}
					}
					break;
				}

				case MENU_GROUP_CACHE_FILE: {
					if( playlist != null ) {
						AudioItem selectedItem = playlist.getItem( id );
						if( selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive() ) {
							// Create a pending intent that will start AudioService, reload its
							// playlist and play the track once it's downloaded.
							int requestId = IdGenerator.next();
							Playlist servicePlaylist = playlist;
							String title = selectedItem.title;

							Intent playIntent = new Intent( "com.brametix.ringtonesmobilelegends.audio.action.PLAY", null, this, AudioService.class );
							playIntent.putExtra( "com.brametix.ringtonesmobilelegends.extra.TRACK_INDEX", id );
							playIntent.putExtra( "com.brametix.ringtonesmobilelegends.extra.PLAYER_TYPE", 0 );
							if( servicePlaylist != null ) {
								playIntent.putExtra( "com.brametix.ringtonesmobilelegends.extra.PLAYLIST_ID", servicePlaylist.id );
							}
							playIntent.putExtra( "com.brametix.ringtonesmobilelegends.extra.PLAYLIST_MANAGER_PREFIX", Audio361098_PlaylistManager.getActionPrefix() );
							if( title != null && !title.isEmpty() ) {
								playIntent.putExtra( "com.brametix.ringtonesmobilelegends.extra.TITLE", title );
							}

							// The play intent carries a PendingIntent for loading the saved
							// playlist file.
							Intent loadIntent = Audio361098_PlaylistManager.createLoadIntent( this, "Audio361098_playlist.json" );
							// Separate request ids keep the load and play PendingIntents distinct.
							// Equal intents with the same request code would otherwise resolve to
							// the same PendingIntent.
							PendingIntent pendingLoadIntent = PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 );
							playIntent.putExtra( "com.brametix.ringtonesmobilelegends.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent );

							PendingIntent pendingIntent = PendingIntent.getService( this, requestId, playIntent, 0 );
							if( pendingIntent != null ) {
								// With the cache service connected, the download is started
								// directly. Otherwise the same request goes to AudioCacheService
								// as a DOWNLOAD intent with the autoplay extras.
								if( cacheService != null ) {
									boolean ignoreExpiration = false;
									boolean autoPlay = true;
									cacheService.download( selectedItem.uri, ignoreExpiration, autoPlay, pendingIntent );
								} else {
									// Start an Intent to download the file specified by the selected track.
									Intent intent = new Intent( "com.brametix.ringtonesmobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
									intent.putExtra( "com.brametix.ringtonesmobilelegends.extra.FROM_URI", selectedItem.uri );
									intent.putExtra( "com.brametix.ringtonesmobilelegends.extra.AUTOPLAY", true );
									intent.putExtra( "com.brametix.ringtonesmobilelegends.extra.AUTOPLAY_INTENT", pendingIntent );
									startService( intent );
								}

								getEventName();
								getActivityTitleForAnalytics();
							} else {
								String message = getString( R.string.error_unable_to_start_audio_service );
								Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
							}
						}
					}
					break;
				}

				case MENU_GROUP_CACHE_ADD: {
					if( playlist != null ) {
						AudioItem selectedItem = playlist.getItem( id );
						// Live streams and items that can't be downloaded are never queued.
						if( selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive() ) {
							if( cacheService != null ) {
								// Queue the selected file to be cached.
								cacheService.queueDownload( selectedItem.uri );
							} else {
								// Start an Intent to download the file specified by the selected track.
								Intent intent = new Intent( "com.brametix.ringtonesmobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.brametix.ringtonesmobilelegends.extra.FROM_URI", selectedItem.uri );
								intent.putExtra( "com.brametix.ringtonesmobilelegends.extra.AUTOPLAY", false );
								startService( intent );
							}
						}
					}
					break;
				}

				case MENU_GROUP_CACHE_CANCEL: {
					if( playlist != null && cacheService != null ) {
						AudioItem selectedItem = playlist.getItem( id );
						if( selectedItem != null ) {
							// Cancel the selected file's download.
							cacheService.cancelDownload( selectedItem.uri );
						}
					}
					break;
				}

				case MENU_GROUP_CONTEXT_PLAY:
				case MENU_GROUP_CACHE_PLAY: {
					playTrackAt( id );

					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case MENU_GROUP_CACHE_PAUSE: {
					// Pause and stop act only when the item is the service's current track of this
					// playlist. For any other track the selection is ignored.
					if( audioService != null && playlist != null && playlist.sameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( id ) ) {
						// The item is the current track, so pause it.
						audioService.startPosition = 0;
						audioService.setAutoPlay( false );

						Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
						startService( intent );
					}
					break;
				}

				case MENU_GROUP_CACHE_STOP: {
					if( audioService != null && playlist != null && playlist.sameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( id ) ) {
						// The item is the current track, so stop it.
						audioService.startPosition = 0;
						audioService.setAutoPlay( false );

						Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
						startService( intent );
					}
					break;
				}

				case MENU_GROUP_CACHE_PROGRESS: {
					if( audioService != null && playlist != null ) {
						// Reset the track's progress to 0.
						boolean reset = false;
						// Only the current track also moves the player back to 0. Any other track
						// is reset only when the cache service is connected.
						if( playlist.sameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( id ) ) {
							// The item is the current track, so reset the service's position too.
							audioService.startPosition = 0;
							audioService.setAutoPlay( false );

							audioService.seekTo( 0 );
							if( cacheService != null ) {
								cacheService.setProgress( playlist.locationAt( id ), 0 );
							}
							reset = true;
						} else if( cacheService != null ) {
							cacheService.setProgress( playlist.locationAt( id ), 0 );
							reset = true;
						}
						if( reset ) {
							// Update the UI to reflect the change.
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if( adapter != null ) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				case MENU_GROUP_CACHE_DELETE: {
					if( playlist != null ) {
						AudioItem selectedItem = playlist.getItem( id );
						if( selectedItem != null ) {
							if( cacheService != null ) {
								// Delete the file from local storage.
								cacheService.deleteFile( selectedItem.uri );
							} else {
								// Start an Intent to delete the file specified by the selected track.
								Intent intent = new Intent( "com.brametix.ringtonesmobilelegends.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.brametix.ringtonesmobilelegends.extra.FROM_URI", selectedItem.uri );
								startService( intent );
							}
						}
					}
					break;
				}

				default:
					result = super.onContextItemSelected( item );
					break;
			}
		} else {
			result = super.onContextItemSelected( item );
		}

		return( result );
	}

	/** Handles the user's response to a runtime permission request. If the permission was
	 *  granted, the deferred operation is performed.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		// requestCode is the permissionType passed to requestPermissions(), so it tells which
		// sound to set. pendingPermissionTrack supplies the track, because the result carries no
		// track number.
		switch( requestCode ) {
			case CHECK_STORAGE_FOR_RINGTONE_REQUEST: {
				if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setRingtoneOrSound( pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			}
			case CHECK_STORAGE_REQUEST: {
				if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setRingtoneOrSound( pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			}
			case CHECK_STORAGE_FOR_ALARM_REQUEST: {
				if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setRingtoneOrSound( pendingPermissionTrack, RingtoneManager.TYPE_ALARM );
				}
				break;
			}
			default: {
				// Unknown request codes go to the superclass, but the pending record is still
				// cleared below.
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			}
		}

		// Clear the record of the operation since we've now done it.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/** Continues the deferred operation once the user returns from the write settings screen. */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// resultCode isn't consulted; write access is checked again with canWriteSettings().
		if( requestCode == WRITE_SETTINGS_REQUEST ) {
			if( canWriteSettings() ) {
				if( pendingPermissionType != -1 && pendingPermissionTrack != -1 ) {
					// The write-settings step is done, so the storage permission is asked for as
					// the second step before the sound is set.
					requestStoragePermission( pendingPermissionType, pendingPermissionTrack );
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	/** Called when the user has returned to the activity after visiting other activities. */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Expand or reload the playlist, depending on the PlaylistManager's status.
		if( playlistExpandable ) {
			// An EXPANDED status rebuilds the playlist from the resources; a SAVED status loads
			// the saved copy instead.
			AdLoader.reset();
			PlaylistStatus status = Audio361098_PlaylistManager.readStatus( this );
			if( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if( status == PlaylistStatus.SAVED ) {
				// PLAYLIST_MAX_AGE_MILLISECS is 24 × 60 × 60 × 1000 = 86400000 ms. It is the
				// maximum age passed for the saved copy.
				loadPlaylist( PLAYLIST_MAX_AGE_MILLISECS );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}

	/** Called when the activity is resuming from a paused or stopped state. */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/** Called when the activity is about to be interrupted by another activity. */
	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the list position and current track for refreshList().
		savePlaybackState();
		retainingInstance = false;
	}

	/** Called when the system wants to retain the instance over a configuration change. */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return( super.onRetainCustomNonConfigurationInstance() );
	}

	/** Called when the system wants to persist the instance data so that it can recreate the
	 *  activity from the data later.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		if( pendingTrackInfoItem != null ) {
			// The item whose info is being fetched survives recreation. onCreate() treats its
			// presence as getting track info.
			outState.putParcelable( "GettingTrackInfo", pendingTrackInfoItem );
		}

		// The keys written here must match the ones read back in onCreate().
		outState.putString( "LastBad7Html", lastBadHtml );

		// Store whether the user is viewing track info.
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

		// Store the data for the track info view.
		if( showingTrackInfo && trackInfoView != null ) {
			// The scroll position is read from the live dialog only while it is shown; otherwise
			// the last stored trackInfoScrollY is kept.
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );

		// Store the progress indicator state.
		outState.putBoolean( "StartProgressWhenActionReady", progressShowing );

		// Store whether the options menu needs the refresh item.
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );

		// Store whether the playlist is expandable.
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

		// Store what's currently displayed in the status field.
		outState.putString( "StatusText", statusText );
	}

	/** Called when the activity is created. */
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		broadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio361098_activity_title );

		// Inflate the music controls.
		ViewStub viewStub = (ViewStub) findViewById( R.id.music_controls );
		if( viewStub != null ) {
			viewStub.setLayoutResource( R.layout.music_controls );
			viewStub.setInflatedId( ViewStub.NO_ID );
			// With NO_ID the inflated view keeps the id its own layout gives it. A null result
			// hides the stub.
			if( viewStub.inflate() == null ) {
				viewStub.setVisibility( View.GONE );
			}
		}
		// playButton and pauseButton are looked up only while still null, as
		// updatePlayPauseButtons() does.
		if( playButton == null ) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if( playButton != null ) {
			playButton.setOnClickListener( this );
		}
		if( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if( pauseButton != null ) {
			pauseButton.setOnClickListener( this );
		}
		ImageButton button = (ImageButton) findViewById( R.id.prev );
		if( button != null ) {
			button.setOnClickListener( this );
		}
		button = (ImageButton) findViewById( R.id.next );
		if( button != null ) {
			button.setOnClickListener( this );
		}
		button = (ImageButton) findViewById( R.id.indicator_shuffle );
		if( button != null ) {
			button.setOnClickListener( this );
		}
		button = (ImageButton) findViewById( R.id.indicator_repeat );
		if( button != null ) {
			button.setOnClickListener( this );
		}

		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		// The RecyclerView's own size doesn't depend on its adapter's contents, so data changes
		// don't re-measure it.
		recyclerView.setHasFixedSize( true );

		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if( fallbackNameRes == -1 ) {
			fallbackNameRes = SourceNameResolver.resolveNameRes( this );
		}

		boolean gettingTrackInfo;
		if( savedInstanceState != null ) {
			gettingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = gettingTrackInfo;

			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

			pendingTrackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			// A pending fetch counts as getting track info even when the dialog flag was false.
			if( pendingTrackInfoItem != null ) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			statusText = savedInstanceState.getString( "StatusText" );
			// A restored status text is shown at once, before the service reconnects.
			if( statusText != null ) {
				setTrackTitle( statusText );
			}

			// Restore the progress indicator state.
			progressShowing = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );

			// Restore whether the options menu needs the refresh item.
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );

			// Restore whether the playlist is expandable.
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		} else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		if( intent != null ) {
			// The AutoPlayTrack extra identifies the track to play when the activity is loaded;
			// -1 if no track should be played automatically.
			autoPlayTrack = intent.getIntExtra( EXTRA_AUTO_PLAY_TRACK, AUTOPLAY_TRACK_NONE );

			intent.getBooleanExtra( EXTRA_FROM_NOTIFICATION, false );
		}
		pendingAutoPlay = false;

		// Unless the PlaylistManager is busy with the playlist, either load the expandable
		// playlist through it or build the playlist from the resources directly.
		if( !Audio361098_PlaylistManager.isLoadingOrExpanding( this ) ) {
			playlistExpandable = Playlist.isExpandable( this,
														  R.array.Audio361098_track_types,
														  R.array.Audio361098_track_files );

			if( playlistExpandable ) {
				needRefreshAction = true;

				// Use the saved copy if it's recent enough, except when we're showing or getting
				// track info, in which case any saved copy is used.
				long maxAge = ( !showingTrackInfo && !gettingTrackInfo ) ? PLAYLIST_MAX_AGE_MILLISECS : 0L;
				loadPlaylist( maxAge );
			} else {
				// Build an internal copy of the playlist.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
				// The key and id set here are the same ones expandPlaylist() uses. The class name
				// serves as the playlist id.
				builder.key = "Audio361098/playlist_828296_417767_361098";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources( this, R.array.Audio361098_track_files, R.array.Audio361098_track_titles,
										R.array.Audio361098_track_descriptions, R.array.Audio361098_track_types );
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.playlistId = getClass().getName();
				playlist = resourceBuilder.build();

				// Set up the RecyclerView that will display the playlist to the user.
				refreshList();
			}
		} else {
			// When the PlaylistManager is busy and there is saved state, the restored
			// playlistExpandable and needRefreshAction are kept. Only a fresh start recomputes
			// them.
			if( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable( this,
																R.array.Audio361098_track_types,
																R.array.Audio361098_track_files );
				needRefreshAction = playlistExpandable;
			}

			// A running expansion shows the refresh progress now. If the menu item doesn't exist
			// yet, showRefreshProgress() only remembers the request.
			if( Audio361098_PlaylistManager.isExpanding( this ) ) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		LinearLayout layout = (LinearLayout) findViewById( R.id.contentAdLayout );
		AdLoader.load( this, layout );

		WindowManager windowManager = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
		Display display = windowManager.getDefaultDisplay();
		if( display != null ) {
			rotation = display.getRotation();
		}

		// Apply the default colors.
		applyThemeColors( -1 );
	}

	@Override
	protected Dialog onCreateDialog( int id ) {
		switch( id ) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				return( new AlertDialog.Builder( this )
						.setTitle( R.string.track_info_dialog_title ).setView( trackInfoView )
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int whichButton ) {
								// OK and cancel both clear showingTrackInfo, so
								// onSaveInstanceState() no longer records the dialog as open.
								showingTrackInfo = false;
							}
						} ).setOnCancelListener( new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel( DialogInterface dialog ) {
								showingTrackInfo = false;
							}
						} ).create() );
			case METADATA_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog( this );
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						// Cancel the task that's getting the track info.
						if( trackInfoTask != null ) {
							// Cancelling also drops the pending item and the managed spinner
							// dialog.
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog( METADATA_DIALOG );
						}
					}
				} );
				return( progressDialog );
			}
			default:
				return( super.onCreateDialog( id ) );
		}
	}

	/** Called when the activity is closed. */
	@Override
	protected void onDestroy() {
		// The fetch is cancelled and the pending item dropped along with the activity.
		if( trackInfoTask != null ) {
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/** Binds to the audio service and registers the broadcast receivers. */
	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType( this );

		// Bind to the service unless we're already bound or binding.
		if( serviceBound == false && serviceBindingStarted == false ) {
			// serviceBindingStarted stops a second bindService() between this call and
			// onServiceConnected(). playTrackAt() sets it the same way.
			serviceBindingStarted = true;
			Intent intent = new Intent( "com.brametix.ringtonesmobilelegends.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.brametix.ringtonesmobilelegends.extra.PLAYER_TYPE", 0 );
			bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
		}

		// Bind to the cache service unless we're already bound.
		if( cacheBound == false ) {
			cacheBound = bindService( new Intent( "com.brametix.ringtonesmobilelegends.AudioCache.action.START", null, this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
		}

		// Create a receiver that will receive broadcasts from the player service.
		if( audioServiceReceiver == null ) {
			// Receivers are created only when null and set back to null in onStop(), so each
			// registration is matched by one unregistration.
			IntentFilter filter = new IntentFilter( "com.brametix.ringtonesmobilelegends.broadcast.STATE_CHANGED" );
			filter.addAction( "com.brametix.ringtonesmobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.brametix.ringtonesmobilelegends.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.brametix.ringtonesmobilelegends.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.brametix.ringtonesmobilelegends.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			audioServiceReceiver = new AudioServiceReceiver();
			if( audioServiceReceiver != null ) {
				broadcastManager.registerReceiver( audioServiceReceiver, filter );
			}
		}

		// Create a receiver to handle ringtone operation notifications.
		if( setRingtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.brametix.ringtonesmobilelegends.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.brametix.ringtonesmobilelegends.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			setRingtoneReceiver = new SetRingtoneReceiver();
			if( setRingtoneReceiver != null ) {
				broadcastManager.registerReceiver( setRingtoneReceiver, filter );
			}
		}

		// Create a receiver to handle PlaylistManager notifications.
		if( playlistManagerReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.brametix.ringtonesmobilelegends.Audio361098.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.brametix.ringtonesmobilelegends.Audio361098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.brametix.ringtonesmobilelegends.Audio361098.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.brametix.ringtonesmobilelegends.Audio361098.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.brametix.ringtonesmobilelegends.Audio361098.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if( playlistManagerReceiver != null ) {
				broadcastManager.registerReceiver( playlistManagerReceiver, filter );
			}
		}

		refreshPlayerUi();
	}

	/** Saves the playlist, unbinds from the service and unregisters the broadcast receivers. */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the expandable playlist unless the PlaylistManager is busy with it.
		if( playlistExpandable && !Audio361098_PlaylistManager.isSavingOrExpanding( this ) ) {
			// Skipped while the PlaylistManager is saving or expanding, so no second save starts
			// while it is busy.
			savePlaylist();
		}

		if( cacheUpdateTask != null ) {
			// doInBackground() checks isCancelled() before each track, so the loop stops at the
			// next track.
			cacheUpdateTask.cancel( true );
			cacheUpdateTask = null;
		}

		// Release our service binding, if any.
		if( serviceBound || serviceBindingStarted ) {
			unbindService( playerConnection );
			serviceBound = false;
			serviceBindingStarted = false;
		}
		if( cacheBound ) {
			unbindService( cacheConnection );
			cacheBound = false;
		}

		// Stop listening for broadcasts from the service.
		if( audioServiceReceiver != null ) {
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		// Stop listening for ringtone operation notifications.
		if( setRingtoneReceiver != null ) {
			broadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}

		// Stop listening for notifications from the PlaylistManager.
		if( playlistManagerReceiver != null ) {
			broadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		// These views are looked up again after a restart.
		trackTitleView = null;

		seekBar = null;

		// progressShowing becomes false, so onCreateOptionsMenu() won't show the progress again.
		hideRefreshProgress();
	}

	/** Called when the user has pressed the Back button. */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/** Called when Android is about to create the activity's options menu. */
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		boolean result = true;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		// If sharing isn't available, remove it from the list of options.
		if( shareAvailable ) {
			MenuItem menuItem = menu.findItem( R.id.share );
			if( menuItem != null ) {
				menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
			}
			if( menuItem != null ) {
				menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				menuItem.setIcon( R.drawable.ic_share_black_24dp );
			}
		} else {
			menu.removeItem( R.id.share );
		}

		if( needRefreshAction ) {
			// Keep a reference to the refresh item so that its progress can be shown.
			refreshMenuItem = menu.findItem( R.id.refresh );
			// refreshMenuItem is kept so showRefreshProgress() and hideRefreshProgress() can act
			// on it. A progress requested before the menu existed is shown here.
			if( progressShowing ) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		result = super.onCreateOptionsMenu( inflater, menu, false );

		return( result );
	}

	/** Handles user selection of an item on the options menu. */
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean result = false;

		switch( item.getItemId() ) {
			case R.id.repeat_mode_all:
				if( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					result = true;
				}
				break;
			case R.id.repeat_mode_off:
				if( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					result = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				result = true;
				break;
			case R.id.refresh: {
				// Reload the playlist, saving the current list position and track.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				result = true;
				break;
			}
			case R.id.share: {
				// Describe what we're currently playing.
				String text = "";
				// The service's title is used unless it is the "no track" placeholder. A remote
				// current item adds its URI after a space.
				if( audioService != null && audioService.hasCurrentTrack() ) {
					String audioTitle = audioService.getNowPlayingText();
					if( audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals( getString( R.string.no_track ) ) ) {
						text = getString( R.string.listening_to, audioTitle );
					}

					// If the current item is remote, append its URI.
					AudioItem currentItem = audioService.getCurrentItem();
					if( currentItem != null && currentItem.hasShareableLink() ) {
						if( text.length() > 0 ) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
					// Without a service track, the playlist's current item is described instead. A
					// current index of -1 means there is no current item.
					text = buildNowPlayingText( playlist.getCurrentItem() );
				}
				// When nothing else describes the track, the resolved source name is shared.
				if( text.length() == 0 ) {
					String sourceName = SourceNameResolver.resolveName( this, fallbackNameRes );
					text = getString( R.string.listening_to, sourceName );
				}

				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, text );
				startActivity( intent );

				result = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				// Turn track shuffling off.
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode( shuffleMode, null );
				break;
			}
			case R.id.shuffle_mode_on: {
				// Turn track shuffling on.
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode( shuffleMode, null );
				break;
			}
			case R.id.stop: {
				// Stop playing.
				if( audioService != null ) {
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				result = true;
				break;
			}
		}

		if( !result ) {
			if( super.onOptionsItemSelected( item ) ) {
				result = true;
			}
		}

		return( result );
	}

	/** Prepares the track info dialog, or starts getting the track info for the progress dialog. */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog( id, dialog );

		switch( id ) {
			case METADATA_DIALOG: {
				final AudioItem item = pendingTrackInfoItem;
				if( item != null ) {
					if( item.type.isLive() ) {
						// Get the stream's metadata unless its HTML was already found to be bad.
						if( hasNewBadHtml( item.uri ) ) {
							// hasNewBadHtml() is false for a null URL and for the URL held in
							// lastBadHtml; such streams get empty info without starting
							// StreamMetadataTask.
							pendingTrackInfoItem = item;

							StreamMetadataTask.ResultListener callback = new Audio361098ResultListener( this, item );
							StreamMetadataTask streamMetadataTask = new StreamMetadataTask( callback );
							trackInfoTask = streamMetadataTask;
							streamMetadataTask.execute( new String[]{ item.uri } );
						} else {
							showTrackInfo( item, TrackInfo.empty() );
						}
					} else {
						pendingTrackInfoItem = item;

						TrackInfoCallback callback = new Audio361098InfoCallback( this, item );

						if( item.isAsset() ) {
							AssetMetadataTask assetMetadataTask = new AssetMetadataTask( callback );
							trackInfoTask = assetMetadataTask;
							try {
								String assetName = item.uri;
								// A restored screen may still wait for its playlist; the manager holds the one
								// it will get.
								Playlist folderSource = playlist != null ? playlist : Audio361098_PlaylistManager.getCurrentPlaylist();
								String folderName = folderSource != null ? folderSource.folder : null;
								if( folderName != null && !"".equals( folderName ) ) {
									// For example, folder "sounds" and uri "ring.mp3" open the
									// asset "sounds/ring.mp3". A null or empty folder opens the
									// uri as it is.
									assetName = folderName + File.separator + assetName;
								}
								AssetFileDescriptor afd = getAssets().openFd( assetName );
								assetMetadataTask.execute( new AssetFileDescriptor[]{ afd } );
							} catch( IOException e ) {
								e.printStackTrace();
								// On failure the task record and the pending item are cleared
								// before the spinner is replaced by the title and description.
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if( mainHandler != null ) {
									// Posted rather than run here, so it runs after showDialog()
									// has finished preparing this dialog.
									mainHandler.post( new Audio361098InfoRunnable( this, item ) );
								}
							}
						} else {
							HttpMetadataTask httpMetadataTask = new HttpMetadataTask( callback );
							trackInfoTask = httpMetadataTask;
							httpMetadataTask.execute( new String[]{ item.uri } );
						}
					}
				} else {
					// With no pending item there is nothing to fetch, so the spinner is removed
					// the same way, with a toast.
					if( mainHandler != null ) {
						mainHandler.post( new Audio361098ToastRunnable( this ) );
					}
				}
				break;
			}
			case DIALOG_TRACK_INFO: {
				// A section whose value is null or empty is hidden together with its heading and
				// divider line. The same pattern repeats for artist, album, year, stream info and
				// description.
				if( showingTrackInfo && trackInfoView != null ) {
					TextView textView = (TextView) trackInfoView.findViewById( R.id.title_text );
					if( textView != null ) {
						String text = ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) ? trackInfoTitle : getString( R.string.track_has_no_title );
						textView.setText( text );
					}

					View prompt = trackInfoView.findViewById( R.id.artist_heading );
					View line = trackInfoView.findViewById( R.id.artist_line );
					TextView summaryView = (TextView) trackInfoView.findViewById( R.id.artist_text );
					if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
						if( prompt != null ) {
							prompt.setVisibility( View.VISIBLE );
						}
						if( line != null ) {
							line.setVisibility( View.VISIBLE );
						}
						if( summaryView != null ) {
							summaryView.setText( trackInfoArtist );
							summaryView.setVisibility( View.VISIBLE );
						}
					} else {
						if( prompt != null ) {
							prompt.setVisibility( View.GONE );
						}
						if( line != null ) {
							line.setVisibility( View.GONE );
						}
						if( summaryView != null ) {
							summaryView.setVisibility( View.GONE );
						}
					}

					prompt = trackInfoView.findViewById( R.id.album_heading );
					line = trackInfoView.findViewById( R.id.album_line );
					summaryView = (TextView) trackInfoView.findViewById( R.id.album_text );
					if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
						if( prompt != null ) {
							prompt.setVisibility( View.VISIBLE );
						}
						if( line != null ) {
							line.setVisibility( View.VISIBLE );
						}
						if( summaryView != null) {
							summaryView.setText( trackInfoAlbum );
							summaryView.setVisibility( View.VISIBLE );
						}
					} else {
						if( prompt != null ) {
							prompt.setVisibility( View.GONE );
						}
						if( line != null ) {
							line.setVisibility( View.GONE );
						}
						if( summaryView != null) {
							summaryView.setVisibility( View.GONE );
						}
					}

					prompt = trackInfoView.findViewById( R.id.year_heading );
					line = trackInfoView.findViewById( R.id.year_line );
					summaryView = (TextView) trackInfoView.findViewById( R.id.year_text );
					if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
						if( prompt != null ) {
							prompt.setVisibility( View.VISIBLE );
						}
						if( line != null ) {
							line.setVisibility( View.VISIBLE );
						}
						if( summaryView != null) {
							summaryView.setText( trackInfoYear );
							summaryView.setVisibility( View.VISIBLE );
						}
					} else {
						if( prompt != null ) {
							prompt.setVisibility( View.GONE );
						}
						if( line != null ) {
							line.setVisibility( View.GONE );
						}
						if( summaryView != null) {
							summaryView.setVisibility( View.GONE );
						}
					}

					prompt = trackInfoView.findViewById( R.id.shoutcast_heading );
					line = trackInfoView.findViewById( R.id.shoutcast_line );
					summaryView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
					if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
						if( prompt != null ) {
							prompt.setVisibility( View.VISIBLE );
						}
						if( line != null ) {
							line.setVisibility( View.VISIBLE );
						}
						if( summaryView != null) {
							summaryView.setText( trackInfoShoutcast );
							summaryView.setVisibility( View.VISIBLE );
						}
					} else {
						if( prompt != null ) {
							prompt.setVisibility( View.GONE );
						}
						if( line != null ) {
							line.setVisibility( View.GONE );
						}
						if( summaryView != null) {
							summaryView.setVisibility( View.GONE );
						}
					}

					prompt = trackInfoView.findViewById( R.id.description_heading );
					line = trackInfoView.findViewById( R.id.description_line );
					summaryView = (TextView) trackInfoView.findViewById( R.id.description_text );
					if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
						if( prompt != null ) {
							prompt.setVisibility( View.VISIBLE );
						}
						if( line != null ) {
							line.setVisibility( View.VISIBLE );
						}
						if( summaryView != null ) {
							summaryView.setText( trackInfoDescription );
							summaryView.setVisibility( View.VISIBLE );

							// Move the Scroll View to the previously saved vertical position for the track info.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
							if( scrollView != null )  {
								// Scrolling is posted so that it runs after the newly set text has
								// been laid out. Before layout there is no height to scroll into.
								scrollView.post(
									new Runnable() {
										public void run() {
											scrollView.scrollTo( 0, trackInfoScrollY );
										}
									}
								);
							}
						}
					} else {
						if( prompt != null ) {
							prompt.setVisibility( View.GONE );
						}
						if( line != null ) {
							line.setVisibility( View.GONE );
						}
						if( summaryView != null) {
							summaryView.setVisibility( View.GONE );
						}
					}
				}
			}
		}
	}

	/** Changes the shuffle mode of the playlists to the specified value, stores it and displays
	 *  an optional toast message.
	 */
	private void setPlaylistMode( Playlist.ShuffleMode shuffleMode, String toastMessage ) {
		if( playlist != null ) {
			// Only SHUFFLE calls shuffle(). Switching to SEQUENTIAL makes no reorder call here.
			playlist.shuffleMode = shuffleMode;
			if( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if( audioService != null ) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's playlist is reshuffled only when its order differs from the
			// activity's, or when the activity has no playlist. When both already hold the same
			// order, for example the same object shuffled just above, shuffling again would put
			// them out of step.
			if( shuffleMode == Playlist.ShuffleMode.SHUFFLE && ( playlist != null ? !servicePlaylist.hasSameOrder( playlist ) : true ) ) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator( shuffleMode );

		SharedPreferences preferences = getPrefs();
		if( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if( editor != null ) {
				// getShuffleMode() reads this back with valueOf, so the stored value must stay a
				// ShuffleMode constant name.
				editor.putString( SHUFFLE_MODE, shuffleMode.name() );
				editor.commit();
			}
		}

		if( toastMessage != null && toastMessage.length() > 0 ) {
			showToast( toastMessage );
		}
	}

	/** Updates the shuffle indicator to match the specified shuffle mode. */
	private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode ) {
		ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
		if( shuffleButton != null ) {
			int color;
			switch( shuffleMode ) {
				case SEQUENTIAL:
					// SHUFFLE keeps the current drawable and only tints it with the primary color.
					// Other modes reset the drawable and use the secondary color.
					shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					color = secondaryIconColor;
					break;
				case SHUFFLE:
					color = primaryIconColor;
					break;
				default:
					shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleButton.setColorFilter( secondaryIconColor, PorterDuff.Mode.SRC_IN );
					return;
			}
			shuffleButton.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/** Changes the playlist's repeat mode to the specified value, stores it and displays an
	 *  optional toast message.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastMessage ) {
		if( audioService != null ) {
			// The service gets the mode too, so the running session follows it without a playlist
			// reload.
			audioService.setRepeatMode( repeatMode );
		}
		if( playlist != null ) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator( repeatMode );

		// Persist the repeat mode; getRepeatMode() reads it from the preferences.
		SharedPreferences preferences = getPrefs();
		if( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if( editor != null ) {
				// From now on getRepeatMode() returns this stored value ahead of the playlist's or
				// the service's own mode.
				editor.putString( REPEAT_MODE, repeatMode.name() );
				editor.commit();
			}
		}

		if( toastMessage != null && toastMessage.length() > 0 ) {
			showToast( toastMessage );
		}
	}

	/** Updates the repeat indicator to match the specified repeat mode. */
	private void updateRepeatIndicator( Playlist.RepeatMode repeatMode ) {
		ImageView repeatView = (ImageView) findViewById( R.id.indicator_repeat );
		if( repeatView != null ) {
			int color;
			switch( repeatMode ) {
				case ALL_TRACKS:
					repeatView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					int accentColor = ThemeUtils.resolveColor( this, R.attr.colorPrimary );
					repeatView.setColorFilter( accentColor );
					color = primaryIconColor;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					color = primaryIconColor;
					break;
				case OFF:
				default:
					repeatView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					color = secondaryIconColor;
					break;
			}
			repeatView.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/** Shows or hides the play and pause buttons. The pause button is shown if the specified
	 *  value is true and the service is playing the playlist.
	 */
	private void updatePlayPauseButtons( boolean playing ) {
		// Pause is shown only when playing and the service plays this playlist. Exactly one of the
		// two buttons is visible.
		boolean showPause = playing && isServicePlayingPlaylist();
		if( playButton == null ) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if( playButton != null ) {
			if( showPause ) {
				playButton.setVisibility( View.GONE );
			} else {
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if( pauseButton != null ) {
			if( showPause ) {
				pauseButton.setVisibility( View.VISIBLE );
			} else {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	/** Returns true if the service is playing the activity's playlist. */
	private boolean isServicePlayingPlaylist() {
		return( audioService != null && playlist != null && playlist.sameAs( audioService.getPlaylist() ) );
	}

	/** Returns true if the app is allowed to modify the system settings. */
	private boolean canWriteSettings() {
		// Settings.System.canWrite() exists from API 23. On older releases WRITE_SETTINGS is
		// granted at install, so true is returned.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			return( Settings.System.canWrite( this ) );
		}
		return( true );
	}

	/** Returns true if we have a phone service and false otherwise. If we can't get the
	 *  Telephony Manager, we assume we have a phone service and return true.
	 */
	private boolean hasPhoneService() {
		// Defaults to true, so a device without a TelephonyManager is treated as a phone.
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		if( tm != null ) {
			int type = tm.getPhoneType();
			result = type != TelephonyManager.PHONE_TYPE_NONE;
		}
		return( result );
	}

	/** Returns true if the specified stream URL differs from the last one whose HTML was bad.
	 *  @param sourceUrl The URL of the stream.
	 */
	private boolean hasNewBadHtml( String sourceUrl ) {
		boolean result = false;

		if( sourceUrl != null ) {
			// Also true when no bad URL has been recorded yet.
			result = !sourceUrl.equals( lastBadHtml );
		}

		return( result );
	}

	/** Returns true if the specified cached file exists in local storage. */
	private boolean isCachedFilePresent( String path ) {
		// False without the cache service or for a null or empty path. Otherwise it checks for the
		// file at the service's cache path.
		return( cacheService != null && path != null && path.length() > 0 && new File( cacheService.getCachePath( path ) ).exists() );
	}

	/** Sets the track title text box to the specified title. */
	private void setTrackTitle( String title ) {
		// statusText is updated even when the title view is absent, so onSaveInstanceState() still
		// saves it.
		statusText = title;

		if( trackTitleView == null ) {
			trackTitleView = (TextView) findViewById( R.id.track_title );
		}

		if( trackTitleView != null ) {
			trackTitleView.setText( title );
		}
	}

	/** Sets the current playback time text box to the specified time. */
	private void setCurrentTimeText( String text ) {
		if( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById( R.id.time_current );
		}

		if( currentTimeView != null ) {
			currentTimeView.setText( text );
		}
	}

	/** Sets the total time text box to the specified time. */
	private void setTotalTimeText( String text ) {
		if( totalTimeView == null ) {
			totalTimeView = (TextView) findViewById( R.id.time_total );
		}

		if( totalTimeView != null ) {
			totalTimeView.setText( text );
		}
	}

	/** The view of the Track Info dialog box. */
	private View trackInfoView;

	/** Stores the metadata of the track displayed in the Track Info dialog box. */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	// Stream status, listener counts and bitrate, one per line.
	String trackInfoShoutcast;
	String trackInfoDescription;

	/** The vertical scroll position of the Track Info dialog box. */
	int trackInfoScrollY;

	/** The URL of the last stream whose HTML was bad. */
	volatile String lastBadHtml;

	/** Forgets the finished track info task, so a later cancel of the spinner finds nothing. */
	void clearTrackInfo() {
		trackInfoTask = null;
	}

	/** Drops the pending track, so a saved state reopens the dialog instead of fetching again. */
	void prepareTrackInfoDialog() {
		pendingTrackInfoItem = null;
	}

	/** Opens the track info text of a new track at the top. */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/** Displays information about the specified track. */
	void showTrackInfo( final AudioItem item, final TrackInfo trackInfo ) {
		// Cleared first, so a later cancel of the spinner no longer finds a running task.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if( mainHandler != null ) {
			// mainHandler was created with the activity, on the main thread, so the dialog switch
			// below runs there whichever thread calls this method.
			mainHandler.post(
				new Runnable() {
					public void run() {
						removeDialog( METADATA_DIALOG );

						String streamHeader = "";
						// trackInfo is compared with TrackInfo.empty() by reference. Either null
						// or that result shows only the item's title and an empty stream block.
						if( trackInfo == null || trackInfo == TrackInfo.empty() ) {
							trackInfoTitle = item.title;
						} else {
							// The stream block has five lines joined by the line separator: online
							// or offline status, current and total listeners, peak listeners,
							// maximum listeners, and bitrate.
							String lineSep = System.getProperty( "line.separator" );

							// Append the stream's description to the title if it has one.
							if( trackInfo.getDescription().length() > 0 ) {
								trackInfoTitle = item.title + lineSep + lineSep + trackInfo.getDescription();
							} else {
								trackInfoTitle = item.title;
							}

							streamHeader = getString( trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline );
							streamHeader += lineSep;
							streamHeader += getString( R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.totalListeners );
							streamHeader += lineSep;
							streamHeader += getString( R.string.metadata_peak_listeners, trackInfo.peakListeners );
							streamHeader += lineSep;
							streamHeader += getString( R.string.metadata_max_listeners, trackInfo.maxListeners );
							streamHeader += lineSep;
							streamHeader += getString( R.string.metadata_bitrate, trackInfo.bitrate );
						}
						trackInfoShoutcast = streamHeader;

						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						// Artist, album and year are always cleared here, so those sections of the
						// dialog stay hidden. Only the title, the stream block and the description
						// are shown.
						trackInfoDescription = item.description;

						// Reset the vertical scroll position for the track info.
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog( DIALOG_TRACK_INFO );
						hasNewBadHtml( item.uri );
					}
				}
			);
		}
	}

	/** Listens for Audio Service broadcast intents and updates the UI accordingly. */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			// Broadcasts are dropped unless the service plays this activity's playlist, so the
			// controls only follow this playlist.
			String action = intent.getAction();
			String title;

			// Ignore the broadcasts unless the service is playing the activity's playlist.
			if( !isServicePlayingPlaylist() ) {
				return;
			}

			if( "com.brametix.ringtonesmobilelegends.broadcast.STATE_CHANGED".equals( action ) ) {
				String stateName = intent.getStringExtra( "com.brametix.ringtonesmobilelegends.extra.STATE" );
				intent.getIntExtra( "com.brametix.ringtonesmobilelegends.extra.PLAYER_TYPE", 0 );
				// stateName must be the name of an AudioService.PlaybackState constant; valueOf
				// throws for any other string and for null.
				switch( AudioService.PlaybackState.valueOf( stateName ) ) {
					case Preparing:
						if( audioService != null ) {
							title = audioService.getNowPlayingText();
							setTrackTitle( title );
						}

						// Show the pause button and reset the seek bar.
						updatePlayPauseButtons( true );
						stopTimeBlink();
						if( seekBar != null ) {
							seekBar.setProgress( 0 );
						}
						setCurrentTimeText( "0:00" );
						break;
					case Stopped:
						if( seekBar == null ) {
							seekBar = (SeekBar) findViewById( R.id.seekbar );
						}
						if( seekBar != null ) {
							seekBar.setProgress( 0 );
						}
						setCurrentTimeText( "0:00" );

						// Show the play button, stop blinking and clear the track title unless
						// it shows "no track".
						updatePlayPauseButtons( false );
						stopTimeBlink();
						// The title is cleared, except when it reads "no track", which keeps that
						// placeholder visible after a stop.
						if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
							title = "";
							setTrackTitle( title );
						}
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons( true );
						stopTimeBlink();
						break;
					case Paused:
						// Show the play button and blink the current time.
						updatePlayPauseButtons( false );
						startTimeBlink();
						break;
					default:
						break;
				}

				// Refresh the list to reflect the current playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if( "com.brametix.ringtonesmobilelegends.broadcast.POSITION_CHANGED".equals( action ) ) {
				if( seekBar != null ) {
					int seekPosition = intent.getIntExtra( "com.brametix.ringtonesmobilelegends.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( seekPosition );
					String text = TimeFormat.format( seekPosition );
					setCurrentTimeText( text );
				}
			} else if( "com.brametix.ringtonesmobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
				title = intent.getStringExtra( "com.brametix.ringtonesmobilelegends.extra.NOW_PLAYING_TEXT" );
				if( title == null || title.length() == 0 ) {
					title = getString( R.string.no_track );
				} else if( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped ) {
					// Clear the text once playback has stopped, unless the title shows "no track".
					if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
						title = "";
					}
				}

				setTrackTitle( title );
			} else if( "com.brametix.ringtonesmobilelegends.broadcast.TRACK_CHANGED".equals( action ) ) {
				// Nothing to do.
			} else if( "com.brametix.ringtonesmobilelegends.broadcast.ERROR".equals( action ) ) {
				String error = intent.getStringExtra( "com.brametix.ringtonesmobilelegends.extra.ERROR_MESSAGE" );
				if( error != null ) {
					title = error;
					setTrackTitle( title );
				}
			}
		}
	}

	/**  Stores a reference to the Audio receiver. */
	private AudioServiceReceiver audioServiceReceiver;

	/**  Stores a reference to the ringtone receiver. */
	private SetRingtoneReceiver setRingtoneReceiver;

	/** Receives the results of SetRingtoneService. */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if( "com.brametix.ringtonesmobilelegends.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
				// Nothing to do.
			} else if( "com.brametix.ringtonesmobilelegends.SetRingtoneService.ERROR".equals( action ) ) {
				// Errors aren't reported here.
			}
		}
	}

	/** Receives broadcasts from AudioCacheService. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
		}
	}

	/** Makes the current time view blink while playback is paused. */
	private BlinkHandler blinker = new BlinkHandler( new Runnable() {
		@Override
		public void run() {
			// blinkVisible starts false, so the first tick hides the time; each tick after that
			// flips it.
			if( currentTimeView != null ) {
				int visibility = ( blinkVisible ? View.VISIBLE : View.INVISIBLE );
				currentTimeView.setVisibility( visibility );
				blinkVisible = !blinkVisible;
			}
		}
	} );

	/** Starts blinking the current time view. */
	private void startTimeBlink() {
		if( blinker != null ) {
			blinker.start();
		}
	}

	/** Stops blinking the current time view and makes it visible. */
	private void stopTimeBlink() {
		// Stopping also forces the time visible, in case the last tick left it hidden.
		if( blinker != null && currentTimeView != null ) {
			blinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	private final Handler mainHandler = new Handler();

	/** Connects us to the Audio Service. */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName name, IBinder binder ) {
			audioService = (AudioService) ( (ServiceBinder) binder ).serviceRef.get();
			serviceBound = true;

			refreshPlayerUi();

			// A service paused on this playlist starts the time blink at once.
			if( audioService != null && isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
				startTimeBlink();
			}

			// Use the service's playlist if it matches ours; otherwise hand the service our playlist.
			if( playlist != null && audioService != null ) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or absent service playlist is given ours. A non-empty one is adopted
				// only if it matches, so the activity shows the service's current track and order.
				// A non-empty one that doesn't match is left playing as it is.
				if( servicePlaylist != null && servicePlaylist.size() != 0 ) {
					if( playlist.sameAs( servicePlaylist ) ) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay( false );
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.setPlaylist( servicePlaylist );
						}
					}
				} else {
					audioService.setPlaylist( playlist );
					audioService.startPosition = 0;
					audioService.setAutoPlay( false );
				}

				// Play the auto-play track (or track 0) if one is pending.
				if( autoPlayTrack >= 0 ) {
					// Auto-play requested before the service connected is carried out here, after
					// the playlist has been synced with the service, so playTrackAt() hands it the
					// right list.
					playTrackAt( autoPlayTrack );
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if( pendingAutoPlay ) {
					playTrackAt( 0 );
					pendingAutoPlay = false;
				}
			}

			// The indicators follow the stored modes once the service is known.
			updateShuffleIndicator( getShuffleMode() );
			updateRepeatIndicator( getRepeatMode() );
		}

		@Override
		public void onServiceDisconnected( ComponentName name ) {
			serviceBound = false;
		}
	};

	/** Connects us to the cache service. */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName name, IBinder binder ) {
			cacheService = (AudioCacheService) ( (ServiceBinder) binder ).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile( "audio_cache.dat" );
			cacheService.prefetch( "Audio361098_cache.dat" );

			// Bring the tracks' cache states up to date with the files in local storage.
			cacheUpdateTask = new CacheUpdateTask();
			cacheUpdateTask.activity = Audio361098.this;
			cacheUpdateTask.execute();
		}

		@Override
		public void onServiceDisconnected( ComponentName name ) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	/** Updates the cache state of the tracks in the playlist in the background. */
	final class CacheUpdateTask extends AsyncTask {
		/** Reference to the activity. */
		Audio361098 activity;

		@Override
		protected Object doInBackground( Object[] params ) {
			// `activity` must be set before execute(); it is read here without a null check.
			Playlist playlist = activity.playlist;
			boolean updated = false;

			if( playlist != null && activity.cacheService != null ) {
				boolean cacheEnabled = CachePrefs.keepCache();
				boolean downloadEnabled = CachePrefs.downloadEnabled();
				if( activity.audioService != null ) {
					// Tracks of a playlist the player isn't playing are compared with an empty
					// item, so none of them counts as current.
					boolean playerMatchesPlaylist = activity.playlist.sameAs( activity.audioService.getPlaylist() );

					// Get the current item or an empty item.
					AudioItem currentItem = playerMatchesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for( int track = 0; track < count && !isCancelled(); track++ ) {
						AudioItem item = activity.playlist.getItem( track );
						if( item != null ) {
							String from = item.uri;
							boolean current = item.matches( currentItem );

							// Storage check: a saved file that is absent, or that exists while
							// caching is disabled, clears the saved flag. A DOWNLOADED entry
							// becomes saved if its file exists and caching is on; otherwise its
							// state goes back to NONE.
							if( activity.cacheService.isTracked( from ) ) {
								CacheItem cacheItem = activity.cacheService.getCacheItem( from );

								// Make the saved flag and the status match the files in local storage.
								if( cacheItem.saved ) {
									if( !( cacheEnabled && activity.isCachedFilePresent( cacheItem.fileName ) ) ) {
										activity.cacheService.setSaved( from, false );
										updated = true;
									}
								} else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
									if( cacheEnabled && activity.isCachedFilePresent( cacheItem.fileName ) ) {
										activity.cacheService.setSaved( from, true );
									} else {
										activity.cacheService.setStatus( from, CacheItem.CacheState.NONE );
									}
									updated = true;
								}

								CacheItem.CacheState cacheStatus = cacheItem.state;
								// Queued downloads are queued again only while downloads are
								// enabled, and never for live or non-downloadable items.
								if( downloadEnabled && cacheStatus == CacheItem.CacheState.QUEUED ) {
									// Requeue the download.
									if( item.isCacheable() && !item.type.isLive() ) {
										activity.cacheService.queueDownload( item.uri );
									}
								} else if( ( cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING ) && ( !playerMatchesPlaylist || !current ) ) {
									// A PLAYING or STREAMING mark on anything but the player's
									// current track of this playlist becomes STOPPED.
									activity.cacheService.setStatus( from, CacheItem.CacheState.STOPPED );
									updated = true;
								}
							}

							// The current track takes its state from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped player leaves
							// the state unchanged.
							if( playerMatchesPlaylist && current ) {
								// Reflect the player's state for the current track.
								if( activity.audioService.isPlaying() ) {
									if( activity.audioService.isStreaming() ) {
										activity.cacheService.setStatus( from, CacheItem.CacheState.STREAMING );
									} else {
										activity.cacheService.setStatus( from, CacheItem.CacheState.PLAYING );
									}
									updated = true;
								} else if( activity.audioService.isPaused() ) {
									activity.cacheService.setStatus( from, CacheItem.CacheState.PAUSED );
									updated = true;
								}
							}
						}
					}
				} else {
					// Without the service only the storage check runs.
					int count = activity.playlist.size();
					for( int track = 0; track < count && !isCancelled(); track++ ) {
						AudioItem item = activity.playlist.getItem( track );
						if( item != null ) {
							String from = item.uri;
							if( activity.cacheService.isTracked( from ) ) {
								CacheItem cacheItem = activity.cacheService.getCacheItem( from );

								// Make the saved flag and the status match the files in local storage.
								if( cacheItem.saved ) {
									if( !( cacheEnabled && activity.isCachedFilePresent( cacheItem.fileName ) ) ) {
										activity.cacheService.setSaved( from, false );
										updated = true;
									}
								} else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
									if( cacheEnabled && activity.isCachedFilePresent( cacheItem.fileName ) ) {
										activity.cacheService.setSaved( from, true );
									} else {
										activity.cacheService.setStatus( from, CacheItem.CacheState.NONE );
									}
									updated = true;
								}
							}
						}
					}
				}
			} else if( activity.playlist != null ) {
				AudioCacheService cacheService = activity.cacheService;
			}

			return( new Boolean( updated ) );
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute( Object result ) {
			Boolean updated = (Boolean) result;
			// onPostExecute runs on the main thread. The list is redrawn only when some state
			// changed and the task wasn't cancelled.
			if( !isCancelled() && updated && activity.recyclerView != null ) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/** Updates the seek bar and the current time once a second while playing. */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if( audioService != null ) {
				if( seekBar == null ) {
					// Without a seek bar the updater returns without rescheduling, which ends the
					// loop.
					return;
				}

				int seekPosition = audioService.getPosition();
				if( seekPosition != -1 ) {
					seekBar.setProgress( seekPosition );
					String text = TimeFormat.format( seekPosition );
					setCurrentTimeText( text );
				} else {
					seekBar.setProgress( seekPosition );
					setCurrentTimeText( "0:00" );
				}

				if( audioService.isPlaying() ) {
					// Reschedules itself once a second only while playing. Once playback stops,
					// the loop ends.
					seekBar.postDelayed( progressUpdater, 1000 );
				}
			}
		}
	};

	/** Updates the UI elements associated with the audio service. */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById( R.id.seekbar );

		// Without a seek bar in the layout, none of the player controls are refreshed.
		if( seekBar == null ) {
			return;
		}

		// Reflect the service's state in the activity's controls.
		if( audioService == null || !isServicePlayingPlaylist() ) {
			// A service that is unbound or playing another playlist is shown as if nothing were
			// playing.
			seekBar.setEnabled( false );
			seekBar.setProgress( 0 );

			updatePlayPauseButtons( false );
			setCurrentTimeText( "0:00" );
			setTotalTimeText( "0:00" );
			setTrackTitle( getString( R.string.no_track ) );
			stopTimeBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if( adapter != null ) {
				adapter.notifyDataSetChanged();
			}
		} else {
			seekBar.setEnabled( true );

			// Initialize the progress field based on the service's current position.
			if( audioService.hasCurrentTrack() ) {
				seekBar.setMax( audioService.getDuration() );
				// The service's title replaces the status text only when no title is shown yet or
				// it reads "no track", so a newer now-playing text isn't overwritten.
				if( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) ) {
					String title = audioService.getNowPlayingText();
					setTrackTitle( title );
				}
				if( audioService != null ) {
					int seekPosition = audioService.getPosition();
					String text;
					if( seekPosition != -1 ) {
						seekBar.setProgress( seekPosition );
						text = TimeFormat.format( seekPosition );
					} else {
						seekBar.setProgress( 0 );
						text = "0:00";
					}
					setCurrentTimeText( text );

					int duration = audioService.getDuration();
					// An unknown duration (-1) is shown as "0:00", like an unknown position above.
					if( duration != -1 ) {
						text = TimeFormat.format( duration );
					} else {
						text = "0:00";
					}
					setTotalTimeText( text );
				}

				if( audioService.isPlaying() ) {
					seekBar.postDelayed( progressUpdater, 1000 );
				}
			} else {
				seekBar.setProgress( 0 );
			}

			seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch( SeekBar seekBar ) {
				}

				// Seek to the position the user moved the seek bar to.
				@Override
				public void onProgressChanged( SeekBar seekBar, int progress, boolean fromTouch ) {
					// Progress set by code, from service broadcasts and the updater, arrives with
					// fromTouch false and must not be sent back to the service as a seek.
					if( !fromTouch ) {
						return;
					}

					if( audioService != null ) {
						// Seeks reach the service only while it plays this activity's playlist;
						// otherwise only the time text follows the thumb.
						if( isServicePlayingPlaylist() ) {
							audioService.seekTo( progress );
						}

						String text = TimeFormat.format( progress );
						setCurrentTimeText( text );
					}
				}

				@Override
				public void onStopTrackingTouch( SeekBar seekBar ) {
				}
			} );

			updatePlayPauseButtons( audioService.isPlaying() );
		}
	}

	/** Updates the current track and the playback state of the specified playlist from the
	 *  service's playlist and hands the playlist to the service.
	 */
	private void syncServicePlaylist( Playlist newPlaylist ) {
		if( audioService != null && newPlaylist != null ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if( servicePlaylist != null ) {
				Playlist.resetState();
				// When the service holds a different object than the activity's playlist, the
				// current track is carried over to newPlaylist. The service playlist's own current
				// index is tried first, then the service's current item, then that item's URI. An
				// index of -1 or one out of range leaves newPlaylist's current index unchanged.
				if( !servicePlaylist.matches( playlist ) ) {
					if( !servicePlaylist.sameAs( newPlaylist ) ) {
						// A service playlist that doesn't match newPlaylist is left alone, and
						// newPlaylist is not handed to the service.
						return;
					}
					int newCurrentIndex = servicePlaylist.getCurrentIndex();
					if( newCurrentIndex == -1 || !AudioItem.isSameTrack( servicePlaylist.getItem( newCurrentIndex ), audioService.getCurrentItem() ) ) {
						// Look up the service's current item in the new playlist.
						AudioItem serviceCurrentItem = audioService.getCurrentItem();
						if( serviceCurrentItem != null ) {
							newCurrentIndex = newPlaylist.indexOf( serviceCurrentItem );
							if( newCurrentIndex == -1 ) {
								// Try using the item's URI.
								newCurrentIndex = newPlaylist.indexOf( serviceCurrentItem.uri );
							}
						} else {
							newCurrentIndex = -1;
						}
					}
					if( newPlaylist.isValidIndex( newCurrentIndex ) ) {
						newPlaylist.setCurrentIndex( newCurrentIndex );
					}
				}
				// Copying the playback state lets the list show the track as playing or paused
				// right away.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.startPosition = 0;
		}
	}

	/** Responds to broadcasts from the Playlist Manager. */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if( "com.brametix.ringtonesmobilelegends.Audio361098.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
				// Computed before `playlist` is replaced below, so the service is compared with
				// the playlist shown until now. By operator precedence this is true only when a
				// service is bound and it either has no playlist or has one that matches the
				// current one; an unbound service gives false.
				boolean servicePlayingPlaylist = !( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs( playlist ) );
				// The stored modes are read before playlist is replaced and are then forced onto
				// the loaded copy in place of its own.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio361098_PlaylistManager.getCurrentPlaylist();
				// A null loaded playlist leaves the current playlist and UI unchanged.
				if( loadedPlaylist != null ) {
					playlist = loadedPlaylist;

					// Restore the stored repeat and shuffle modes.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist( playlist );

					// Rebuild the list, update the indicators and save the playlist.
					refreshList();
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );
					savePlaylist();

					if( servicePlayingPlaylist ) {
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}
					refreshPlayerUi();

					if( audioService != null && isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
						startTimeBlink();
					}
				}
			} else if( "com.brametix.ringtonesmobilelegends.Audio361098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				// When no saved copy was loaded, the playlist is rebuilt by expansion.
				expandPlaylist();
			} else if( "com.brametix.ringtonesmobilelegends.Audio361098.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				// Same test as for a loaded playlist, and for the same reason it runs before
				// `playlist` is replaced.
				boolean servicePlayingPlaylist = !( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs( playlist ) );
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio361098_PlaylistManager.getCurrentPlaylist();
				if( loadedPlaylist != null ) {
					playlist = loadedPlaylist;

					// Restore the stored repeat and shuffle modes.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist( playlist );

					// Rebuild the list and update the indicators.
					refreshList();
					// There is no save here: expandPlaylist() asks the PlaylistManager to save
					// after expanding.
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					if( servicePlayingPlaylist ) {
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}
				}

				// The progress is hidden even when no playlist came back.
				hideRefreshProgress();
			} else if( "com.brametix.ringtonesmobilelegends.Audio361098.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
				// Nothing to do.
			} else if( "com.brametix.ringtonesmobilelegends.Audio361098.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				// Hide the refresh progress if expanding the playlist failed.
				String statusName = intent.getStringExtra( "com.brametix.ringtonesmobilelegends.PlaylistManager.extra.STATUS" );
				if( statusName != null ) {
					// statusName must name a PlaylistStatus constant. Only expansion errors hide
					// the progress, since only expansion shows it.
					PlaylistStatus status = PlaylistStatus.valueOf( statusName );
					switch( status ) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	/**  Stores a reference to the PlaylistManager broadcast receiver. */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/** Manages the local broadcasts. */
	private LocalBroadcastManager broadcastManager;

	/** Asks the PlaylistManager to expand the playlist from the track resources. */
	private void expandPlaylist() {
		Intent intent = new Intent( "com.brametix.ringtonesmobilelegends.Audio361098.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio361098_PlaylistManager.class );

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
		builder.key = "Audio361098/playlist_828296_417767_361098";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		// This playlist is built without withResources(), unlike the one in onCreate(); the track
		// resource ids go in the extras.
		Audio361098_PlaylistManager.setCurrentPlaylist( builder.build() );
		intent.putExtra( "com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio361098_track_files );
		intent.putExtra( "com.brametix.ringtonesmobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio361098_track_titles );
		intent.putExtra( "com.brametix.ringtonesmobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio361098_track_descriptions );
		intent.putExtra( "com.brametix.ringtonesmobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio361098_track_types );
		// loadPlaylist(), savePlaylist() and the download's load intent use this same file name,
		// so they must stay identical.
		intent.putExtra( "com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", "Audio361098_playlist.json" );
		intent.putExtra( "com.brametix.ringtonesmobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

		startService( intent );

		showRefreshProgress();
	}

	/** Asks the PlaylistManager to load the saved playlist if it isn't older than maxAge
	 *  milliseconds.
	 */
	private void loadPlaylist( long maxAge ) {
		Intent intent = new Intent( "com.brametix.ringtonesmobilelegends.Audio361098.PlaylistManager.action.LOAD", null, this, Audio361098_PlaylistManager.class );
		intent.putExtra( "com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", "Audio361098_playlist.json" );
		intent.putExtra( "com.brametix.ringtonesmobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		startService( intent );
	}

	/** Asks the PlaylistManager to save the playlist. */
	private void savePlaylist() {
		Intent intent = new Intent( "com.brametix.ringtonesmobilelegends.Audio361098.PlaylistManager.action.SAVE", null, this, Audio361098_PlaylistManager.class );
		intent.putExtra( "com.brametix.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", "Audio361098_playlist.json" );
		// The playlist to save is passed through the PlaylistManager's static loaded-playlist slot
		// before the service starts.
		Audio361098_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}

	/** Shows the refresh progress, or remembers to show it once the refresh menu item is ready. */
	private void showRefreshProgress() {
		// Before the menu exists the request is only remembered; onCreateOptionsMenu() shows it
		// once refreshMenuItem is set.
		if( refreshMenuItem != null ) {
			MenuItemCompat.expandActionView( refreshMenuItem );
			progressShowing = false;
		} else {
			progressShowing = true;
		}
	}

	/** Hides the refresh progress. */
	private void hideRefreshProgress() {
		if( refreshMenuItem != null ) {
			MenuItemCompat.collapseActionView( refreshMenuItem );
		}
		progressShowing = false;
	}

	private static final String LIST_INDEX = "listIndex";
	private static final String CURRENT_TRACK = "currentTrack";

	private static final String PLAYER_STATE = "playerState";

	private static final String REPEAT_MODE = "REPEAT_MODE";

	private static final String SHUFFLE_MODE = "PLAYLIST_MODE";

	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	private static final int AUTOPLAY_TRACK_NONE = -1;

	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;

	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE_FILE = 11;
	private static final int MENU_GROUP_CACHE_ADD = 12;
	private static final int MENU_GROUP_CACHE_CANCEL = 13;
	private static final int MENU_GROUP_CONTEXT_PLAY = 14;
	private static final int MENU_GROUP_CACHE_PLAY = 15;
	private static final int MENU_GROUP_CACHE_PAUSE = 16;
	private static final int MENU_GROUP_CACHE_STOP = 17;
	private static final int MENU_GROUP_CACHE_PROGRESS = 18;
	private static final int MENU_GROUP_CACHE_DELETE = 19;

	/** Displays a Toast notification for the specified text. */
	private Toast toast = null;
	private void showToast( String text ) {
		if( text != null && text.length() > 0 ) {
			// One Toast is reused, so a new message replaces the text of the one on screen instead
			// of queuing behind it.
			if( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if( toast != null ) {
				toast.setText( text );
				toast.show();
			}
		}
	}

	/** The color of the primary controls. */
	private int primaryIconColor = 0xDFFFFFFF;

	/** The color of the secondary controls (shuffle and repeat indicators when off). */
	private int secondaryIconColor = 0xDFFFFFFF;

	/** Applies the specified color to the player controls. If the color is -1, the toolbar
	 *  theme's color is used.
	 */
	private void applyThemeColors( int primaryAccent ) {
		// If no toolbar theme is found, primaryIconColor keeps its previous value.
		if( primaryAccent == -1 ) {
			int themeId = ThemeUtils.themeResId( this, R.attr.toolbar_theme );
			if( themeId != 0 ) {
				primaryAccent = ThemeUtils.colorOf( ThemeUtils.obtainTheme( this, themeId ) );
				primaryIconColor = primaryAccent;
			}
		} else {
			primaryIconColor = primaryAccent;
		}
		// The secondary color starts out equal to the primary one and is derived from the toolbar
		// theme when there is one.
		secondaryIconColor = primaryIconColor;
		int toolbarTheme = ThemeUtils.themeResId( this, R.attr.toolbar_theme );
		if( toolbarTheme != 0 ) {
			secondaryIconColor = ThemeUtils.inactiveColorOf( ThemeUtils.obtainTheme( this, toolbarTheme ), primaryIconColor );
		}

		// Set the colors for the primary controls.
		ImageView imageView = (ImageView) findViewById( R.id.play );
		if( imageView != null ) {
			imageView.setColorFilter( primaryIconColor, PorterDuff.Mode.SRC_IN );
		}
		imageView = (ImageView) findViewById( R.id.pause );
		if( imageView != null ) {
			imageView.setColorFilter( primaryIconColor, PorterDuff.Mode.SRC_IN );
		}

		TextView textView = (TextView) findViewById( R.id.track_title );
		if( textView != null ) {
			textView.setTextColor( primaryIconColor );
		}
		textView = (TextView) findViewById( R.id.time_current );
		if( textView != null ) {
			textView.setTextColor( primaryIconColor );
		}
		imageView = (ImageView) findViewById( R.id.prev );
		if( imageView != null ) {
			imageView.setColorFilter( primaryIconColor, PorterDuff.Mode.SRC_IN );
		}
		imageView = (ImageView) findViewById( R.id.next );
		if( imageView != null ) {
			imageView.setColorFilter( primaryIconColor, PorterDuff.Mode.SRC_IN );
		}

		// Set the colors for the shuffle and repeat indicators.
		imageView = (ImageView) findViewById( R.id.indicator_shuffle );
		if( imageView != null ) {
			imageView.setColorFilter( secondaryIconColor, PorterDuff.Mode.SRC_IN );
		}
		imageView = (ImageView) findViewById( R.id.indicator_repeat );
		if( imageView != null ) {
			imageView.setColorFilter( secondaryIconColor, PorterDuff.Mode.SRC_IN );
		}

		textView = (TextView) findViewById( R.id.time_total );
		if( textView != null ) {
			textView.setTextColor( primaryIconColor );
		}
	}

	/** Colors the music controls when the toolbar's colors are ready. */
	@Override
	protected void onToolbarSwatchReady( int backgroundColor, int iconColor ) {
		// A background of -1 leaves the controls' background as it is, but the icon color is still
		// applied.
		if( backgroundColor != -1 ) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById( R.id.music_controls );
			if( layout != null ) {
				layout.setBackgroundColor( toolbarColor );
			}
		}
		applyThemeColors( iconColor );
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );
	}

	/** Returns the name of the ringtone type. */
	private String getRingtoneTypeName( int type ) {
		int id = R.string.ringtone;
		switch( type ) {
			case RingtoneManager.TYPE_RINGTONE:
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types are accepted, and the callers only pass
				// those.
				throw new IllegalArgumentException( "Invalid type: " + type );
		}
		return( getString( id ) );
	}

	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private boolean blinkVisible = false;

	/** The track title view and the text it shows. */
	private TextView trackTitleView;
	private String statusText;

	private SeekBar seekBar;

	/** Whether binding to the service has been started. */
	private boolean serviceBindingStarted = false;
}
