/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome by broadcast. A load reads a stored playlist file and keeps it only if its
 * timestamp is within a maximum age. An expand rebuilds the current playlist with tracks from four
 * string-array resources and can then save it, while a save writes the current playlist to a named
 * file. The result of a load or expand goes into the static currentPlaylist, which the next expand
 * or save reads, so a playlist must be loaded or set first. Each step records its status in a
 * field and in private shared preferences, where the static queries read it, while a cancel is
 * acted on at once by setting flags the worker checks after its step.
 */
package com.mivorio.dev378700.app443083;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, onHandleIntent runs queued intents one after another on a worker thread,
 * while onStartCommand and onDestroy run on the main thread; the volatile fields are what the two
 * threads share.
 */
public class Audio56310_PlaylistManager extends IntentService
{
	// Playlists
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Created anew by each expand and checked for cancellation after the build, so a cancel
	 * arriving mid-build turns the result into CANCELLED_EXPANDING.
	 */
	private volatile Playlist.PlaylistExpander playlistBuilder;
	
	/**
	 * Static, so it outlives one service instance: a playlist stored by one request is what a
	 * later EXPAND or SAVE uses, even after the service was recreated in the same process.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Set only by a CANCEL request and never reset, so once set, every later LOAD or EXPAND
	 * handled by this instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name so receivers learn the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio56310_PlaylistManager() 
	{		
		super("Audio56310_PlaylistManager");
	}
	
	@Override
    public void onCreate() 
	{
		super.onCreate();
    }

    @Override
    public void onDestroy()
    {
    	// A save in progress is left to finish
    	if (status != PlaylistStatus.SAVING)
    	{
    		if (playlistStore != null
    				&& (playlistStore.isRunning() || playlistStore.isPending()))
    			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	// The expander is cancelled even while saving, since the status check above guards only
    	// the loader.
    	if ((playlistBuilder != null) 
    			&& (playlistBuilder.isRunning() || playlistBuilder.isPending()))
    			playlistBuilder.cancel();
    	
        super.onDestroy();
    }
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if ((intent != null))
    	{
    		final String action = intent.getAction();
    		// Handled here rather than in onHandleIntent because the worker may be busy with a
    		// queued request; setting the flags lets that request see the cancel once its current
    		// step returns.
    		if ("com.mivorio.dev378700.app443083.Audio56310.PlaylistManager.action.CANCEL".equals(action))
    		{
    			cancelled = true;
    			if (playlistStore != null)
    				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			if (playlistBuilder != null)
    				playlistBuilder.cancel();
    			stopSelf();
    		}
    	}
         
        // The CANCEL intent is still passed on and queued, where onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev378700.app443083.Audio56310.PlaylistManager.action.LOAD".equals(action)) 
            {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME");
            	// When the extra is absent, the maximum age defaults to 24 hours.
            	final long maxAge = intent.getLongExtra(
            			"com.mivorio.dev378700.app443083.PlaylistManager.extra.MAX_AGE_MILLISECS",
            			DateUtils.DAY_IN_MILLIS);
            	// A null or empty filename skips loading and is reported as ERROR_LOADING.
            	if ((filename != null) && !"".equals(filename))
            	{
            		Playlist playlist = loadPlaylist(filename, maxAge);
	            	// Cancellation is checked first, so a playlist that did load is discarded if a
	            	// cancel arrived meanwhile.
	            	if (cancelled 
	            			|| (playlistStore != null && playlistStore.isCancelled())
	            			|| (playlistBuilder != null && playlistBuilder.isCancelled()))
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	}
	            	else if (playlist != null)
	            	{
	            		if (playlist != null)
	            		{
		    				Intent intResult = new Intent();
		        			intResult.setAction("com.mivorio.dev378700.app443083.Audio56310.PlaylistManager.broadcast.PLAYLIST_LOADED");
		        			intResult.addCategory(Intent.CATEGORY_DEFAULT);
		        			// Stored before the broadcast so receivers can fetch it through
		        			// getCurrentPlaylist.
		        			currentPlaylist = playlist;
		        			intResult.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
		        			sendBroadcast(intResult);
	            		}
	            	}
	            	else
	            	{
	        			Intent intResult = new Intent();
	        			intResult.setAction("com.mivorio.dev378700.app443083.Audio56310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        			intResult.addCategory(Intent.CATEGORY_DEFAULT);
	        			// The status here is whatever loadPlaylist set, for example STALE,
	        			// NOT_FOUND or ERROR_LOADING.
	        			intResult.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.STATUS", 
	        					status.name());
	        			intResult.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
	        			sendBroadcast(intResult);
	            	}
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            	
            } 
            else if ("com.mivorio.dev378700.app443083.Audio56310.PlaylistManager.action.EXPAND".equals(action))
            {            	
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = currentPlaylist;
            	Playlist builtPlaylist = null;
            	String playlistId = null;
            	if (playlist != null)
            	{
	            	playlistId = playlist.getId();
	            	
            		// Each resource id defaults to 0 when its extra is missing.
            		final int filesResId = intent.getIntExtra(
            				"com.mivorio.dev378700.app443083.PlaylistManager.extra.FILES_RES_ID", 0);
            		final int titlesResId = intent.getIntExtra(
            				"com.mivorio.dev378700.app443083.PlaylistManager.extra.TITLES_RES_ID", 0);
            		final int descriptionsResId = intent.getIntExtra(
            				"com.mivorio.dev378700.app443083.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            		final int trackTypesResId = intent.getIntExtra(
            				"com.mivorio.dev378700.app443083.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            		final String filename = intent.getStringExtra(
            				"com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME");
	            	// Only an empty filename is excluded here; a null filename with the flag set
	            	// reaches savePlaylist, which then broadcasts ERROR_SAVING.
	            	boolean saveAfterExpanding = !"".equals(filename) && 
	            			intent.getBooleanExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
	            					false);
	            	if (cancelled)
					{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.getId());
	            		return;
					}
	            	else if (playlist != null)
	            	{
	            		Resources resources = getResources();
		            	if (resources != null)
		            	{
		            		playlistBuilder = new Playlist.PlaylistExpander(playlist.getId(), playlist.getName());
			            	if (playlistBuilder != null)
			            	{
			    				// getStringArray throws Resources.NotFoundException for an id that
			    				// names no resource, such as the default 0. It is caught, and the null
			    				// builtPlaylist is then reported as ERROR_EXPANDING.
			    				try {
				    				String[] entries = resources.getStringArray(filesResId);
						        	String[] titles = resources.getStringArray(titlesResId);
						        	String[] descriptions = resources.getStringArray(descriptionsResId);
						        	String[] trackTypes = resources.getStringArray(trackTypesResId);
						        	// Name, description, shuffle, repeat and owner are copied from
						        	// the current playlist; only the tracks come from the four
						        	// arrays.
						        	builtPlaylist = playlistBuilder
						        		.setDescription(playlist.getDescription())
						        		.setShuffleMode(playlist.getShuffleMode())
						        		.setRepeatMode(playlist.getRepeatMode())
						        		.setOwner(playlist.getOwner())
						        		.addTracks(entries, titles, descriptions, trackTypes)
						        		.build();
			    				} catch (Resources.NotFoundException e) {
			    					e.printStackTrace();
			    				}
			            	}
		            	}
	            	}
	            	
				   	// The expander's cancel state is checked even when the build finished, so a
				   	// cancel during the build wins over a built playlist.
				   	if ((playlistBuilder != null)
				   			&& playlistBuilder.isCancelled())
					{
			       		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			       		broadcastError(null, playlistId);
					}
		        	else if (builtPlaylist != null)
		        	{
		        		setStatus(PlaylistStatus.EXPANDED);
	            		if (builtPlaylist != null)
	            		{
		    				Intent intResult = new Intent();
		        			intResult.setAction("com.mivorio.dev378700.app443083.Audio56310.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		        			intResult.addCategory(Intent.CATEGORY_DEFAULT);
		        			// The expanded playlist replaces the loaded one, so a later SAVE
		        			// writes the expanded version.
		        			currentPlaylist = builtPlaylist;
		        			intResult.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.PLAYLIST_ID", 
		        					builtPlaylist.getId());
		        			sendBroadcast(intResult);
	            		}
	            		// The save runs after the expanded broadcast, so receivers get
	            		// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
	            		if (saveAfterExpanding)
	            			savePlaylist(builtPlaylist, filename);
		        	}
		        	else
		        	{
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, playlistId);
		        	}
            	}
            	else
            	{
            		// With no current playlist the error carries neither filename nor id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
		       		broadcastError(null, null);
            	}
            }
            else if ("com.mivorio.dev378700.app443083.Audio56310.PlaylistManager.action.SAVE".equals(action))
            {            	
            	setStatus(PlaylistStatus.SAVING);
            	// A SAVE with no current playlist or no filename ends in ERROR_SAVING inside
            	// savePlaylist.
            	savePlaylist(currentPlaylist, 
            			intent.getStringExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev378700.app443083.Audio56310.PlaylistManager.action.CANCEL".equals(action))
            {
            	// Already handled in onStartCommand()
            }
        }
    }
    
    private Playlist loadPlaylist(String filePath, long maxAge)
	{
    	Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null)
		{
			try {
				// Taken before the load, so the time spent reading is not counted in the age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filePath);
	        	// A cancelled load leaves the status at LOADING and returns null; onHandleIntent
	        	// then sees the cancel and reports CANCELLED_LOADING.
	        	if (!playlistStore.isCancelled() && !playlistStore.isFailed())
	        	{
		    		long lastModified = playlistStore.timestamp;
		    		// Example with the default day of 86,400,000 ms: a file stamped 2 hours
		    		// earlier has age 7,200,000 and is FRESH; one stamped 30 hours earlier is
		    		// STALE and null is returned. A timestamp after now gives a negative age,
		    		// which counts as stale unless maxAge is not positive.
		    		long age = now - lastModified;
		    		// A non-positive maximum age means the cached playlist never goes stale
		    		if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
		    		{
		    			playlist = playlistStore.getPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
		    		}
		    		else
	        		{
	        			setStatus(PlaylistStatus.STALE);
	        		}
	        	}
	        	else if (playlistStore.isFailed())
	        		setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND through PLAYLIST_NOT_LOADED rather than
				// through the error broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
    
    private void savePlaylist(Playlist playlist, String filename)
    {
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
	    	setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy sees this save's loader and leaves it
			// running because the status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) return;
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
        		Intent intResult = new Intent();
    			intResult.setAction("com.mivorio.dev378700.app443083.Audio56310.PlaylistManager.broadcast.PLAYLIST_SAVED");
    			intResult.addCategory(Intent.CATEGORY_DEFAULT);
    			intResult.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", 
    					filename);
    			sendBroadcast(intResult);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	
		// Reached on invalid arguments or when save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so once this returns another component calling getStatus sees
     * the new value.
     */
    private void setStatus(PlaylistStatus pls)
    {
    	status = pls;
    	SharedPreferences sharedPref = getSharedPreferences(
    			"com.mivorio.dev378700.app443083.Audio56310.PlaylistManager",
    			Context.MODE_PRIVATE);
    	if (sharedPref != null)
    	{
    		SharedPreferences.Editor editor = sharedPref.edit();
    		if (editor != null)
    		{
    			editor.putString("STATUS",
    					pls.name());
    			editor.commit();
    		}
    	}
    }
    
    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences sharedPref = context.getSharedPreferences(
    			"com.mivorio.dev378700.app443083.Audio56310.PlaylistManager",
    			Context.MODE_PRIVATE);
    	
    	if (sharedPref != null)
    	{
        	if (sharedPref.contains("STATUS"))
        	{
            	// Only names written by setStatus are stored, so valueOf finds a matching
            	// constant; with no entry the result stays UNKNOWN.
            	status = PlaylistStatus.valueOf(
            			sharedPref.getString("STATUS",
            					PlaylistStatus.UNKNOWN.name()));
        	}
    	}
    	
    	return status;
    }
    
    /**
     * These helpers read the shared preference, so any component with a context can query the
     * service state without binding to it.
     */
    static boolean isExpanding(ContextWrapper context)
    {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING) 
    			|| (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING) 
    			|| (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Sends the current status, so setStatus must be called first; filename and id are added only
     * when non-null.
     */
    private void broadcastError(String playlistFile, String playlistId)
    {
		Intent intResult = new Intent();
		intResult.setAction("com.mivorio.dev378700.app443083.Audio56310.PlaylistManager.broadcast.ERROR");
		intResult.addCategory(Intent.CATEGORY_DEFAULT);
		intResult.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.STATUS", 
				status.name());
		if (playlistFile != null)
			intResult.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", 
					playlistFile);
		if (playlistId != null)
			intResult.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.PLAYLIST_ID", 
					playlistId);
		sendBroadcast(intResult);
    }
}
