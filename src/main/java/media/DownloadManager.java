/*
 * Keeps one download visualizer per file path and starts one download task for each visualizer,
 * attaching callers' callbacks to it. connectDownloadVisualizer gets or creates the visualizer for
 * a path, lets the caller that finds it uninitialized start the task, and queues or posts each
 * callback depending on whether the download has finished. Progress reported by the task is copied
 * into the visualizer and redrawn, and on completion the queued callbacks are posted and the
 * visualizer is removed. A queue keeps visualizers in display order for updateVisualizers, while a
 * map guarded by this manager's lock finds them by path.
 */
package media;

import android.os.Handler;

import app.BaseApplication;
import app.CoreApplication;

import game.BaseGame;
import game.elements.DownloadVisualizer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import network.DownloadTask;

public class DownloadManager 
{
	/**
	 * The iteration order of this queue fixes each visualizer's slot index in updateVisualizers;
	 * being concurrent, it can be walked while another thread adds or removes entries.
	 */
	private final Queue<DownloadVisualizer> visualizers = new ConcurrentLinkedQueue<DownloadVisualizer>();
	/**
	 * Path lookup for the same visualizers; a plain HashMap, so it is only read and written while
	 * holding this manager's lock.
	 */
	private final Map<String, DownloadVisualizer> visualizersMap = new HashMap<String, DownloadVisualizer>();
	
	
	/**
	 * Kind of download, each with a numeric code from getValue and a label from toString.
	 */
	public enum DownloadType 
	{
		NO_DOWNLOAD (0, "NO_DOWNLOAD"),
		WIFI (1, "WIFI"),
		INTERNET (2, "INTERNET"),
		;
		//-------------------------------------------------
		private final int value;
	    private final String name;
	    //-------------------------------------------------
		DownloadType(int value, String name) 
		{
	        this.value = value;
	        this.name = name;
	    }
	    public int getValue() { return value; }
	    @Override public String toString() { return name; }
	}//end enum
	
	/**
	 * Gives each visualizer a zero-based slot in queue order and adds any not yet present to the
	 * scene's triangle element list; for example, after the middle one of three is removed, the
	 * other two are renumbered 0 and 1. The contains check keeps repeated calls from adding
	 * duplicates.
	 */
	public void updateVisualizers()
	{
		int i = 0;
		for(DownloadVisualizer visualizer : visualizers)
		{
			visualizer.updateDimensions(i++);
			if(!BaseGame.scene().triangleElements.contains(visualizer))
				BaseGame.scene().triangleElements.add(visualizer);
		}
	}
	
	/**
	 * Returns the visualizer already mapped to this path, or creates, registers and enqueues a new
	 * one; being synchronized, two threads asking for the same path get the same object.
	 */
	private synchronized DownloadVisualizer getDownloadVisualizer(final String filePath)
	{
		if(visualizersMap.containsKey(filePath))
			return visualizersMap.get(filePath);
		
		//else create new vis
		final DownloadVisualizer visualizer = new DownloadVisualizer();
		visualizer.filename = filePath;
		visualizersMap.put(filePath, visualizer);
		visualizers.add(visualizer);
		
		return visualizer;
	}
	
	
	/**
	 * The first caller for a path creates the task and sets execute, while later callers for the
	 * same path only attach their postDownloadCallback, so one download serves them all.
	 */
	void connectDownloadVisualizer(final String filePath, Runnable postDownloadCallback)
	{	
		BaseApplication.logMsg("MediaPlayer.connectDownloadVisualizer() get "+filePath);
		final DownloadVisualizer visualizer = getDownloadVisualizer(filePath);
		
		boolean execute = false;
		// Locking the visualizer makes the initialized and finished checks atomic against the
		// completion callback, which sets finished under the same lock, so each callback is either
		// queued before completion and posted later, or posted here directly.
		synchronized (visualizer) 
		{
			if(!visualizer.isInitialized())
			{
				visualizer.setInitialized(true);
				visualizer.filename = filePath;
				BaseApplication.logMsg("MediaPlayer.connectDownloadVisualizer() initialize "+filePath);
				execute = true;
				
				final DownloadTask downloadTask = new DownloadTask();
				visualizer.setDownloadTask(downloadTask);
				
				// Re-slots all visualizers so the new one gets its index and joins the scene, then
				// forces its own dimensions to refresh.
				updateVisualizers();
				visualizer.forceUpdateDimensions();
			}

			
			if(visualizer.isFinished())
			{
				try 
				{
					CoreApplication.logMsg(String.format(Locale.ENGLISH, "DownloadManager.connectDownloadVisualizer() visualizer.isFinished() call postDownloadCallback %s", 
							filePath));
					// new Handler() binds to the calling thread's Looper and throws if that thread
					// has none; the catch only logs the message.
					new Handler().post(postDownloadCallback);
				} 
				catch (Exception e) 
				{
					CoreApplication.logMsg(String.format(Locale.ENGLISH, "DownloadManager.connectDownloadVisualizer() call postDownloadCallback err=%s", 
							e.getMessage()));
				}
			}
			else 
			{
				BaseApplication.logMsg("MediaPlayer.connectDownloadVisualizer() add postDownloadCallback");
				visualizer.addPostDownloadRunnable(postDownloadCallback);
		
			}
			
		}//end synchronized

		// The task is configured and started outside the lock, and only by the initializing
		// caller; both callbacks are set before executeOnExecutor so they are in place when the
		// task reports.
		if(execute)
		{
			CoreApplication.logMsg("DownloadManager.connectDownloadVisualizer() setupDownloadTask");
			final DownloadTask downloadTask = visualizer.getDownloadTask();
			downloadTask.setOnProgressCallback(
				new Runnable()
				{
					@Override
					public void run() 
					{
						// Copies total and progress from the task each time it reports progress,
						// then redraws.
						visualizer.setTotalValue(downloadTask.getTotalValue());
						visualizer.setProgress	(downloadTask.getProgress());
						
						//update graphic
						visualizer.updateGraphic();
					}
				}
			);//--------------------------------------------------------------------------------------------------------------------------------------
			
			//--finished downloading
			downloadTask.setPostExecuteCallback(
				new Runnable()
				{
					@Override
					public void run() 
					{
						// Setting finished under the visualizer lock means no caller can queue a
						// runnable after this point, which lets the list below be walked without
						// the lock.
						synchronized (visualizer) 
						{
							visualizer.setFinished(true);
						}
						
						CoreApplication.logMsg(String.format(Locale.ENGLISH,
								"DownloadManager.connectDownloadVisualizer() visualizer.setFinished(true) postDownloadRunnables.size=%d %s", 
								visualizer.getPostDownloadRunnables().size(), 
								filePath));
						
						//transfer postDownloadRunnables
				    	int idx = 0;
				    	// Each queued callback is posted separately; a failure to post one is
				    	// logged and the loop goes on to the rest.
				    	for(Runnable runnable : visualizer.getPostDownloadRunnables())
				    	{
				    		try 
				    		{
				    			CoreApplication.logMsg(String.format(Locale.ENGLISH, "DownloadManager.connectDownloadVisualizer() call postDownloadCallback[%d]", ++idx));
								new Handler().post(runnable);
							} 
				    		catch (Exception e) 
				    		{
				    			CoreApplication.logMsg(String.format(Locale.ENGLISH, 
				    					"DownloadManager.connectDownloadVisualizer() call postDownloadCallback err=%s", 
				    					e.getMessage()));
							}
				    	}
				    	
				    	
				    	// Removing the visualizer from both collections lets a later request for
				    	// this path create a fresh visualizer and download again.
				    	removeDownloadVisualizer(filePath);
				    	
					}
				}//end run
			);//--------------------------------------------------------------------------------------------------------------------------------------
				
			CoreApplication.logMsg("DownloadManager.connectDownloadVisualizer() execute");
			// Runs on DownloadTask's shared executor with the path as the only argument.
			downloadTask.executeOnExecutor(DownloadTask.getDownloadExecutor(), filePath);
			CoreApplication.logMsg("DownloadManager.connectDownloadVisualizer() executed");
			
		}
	}//end connectDownloadVisualizer
	
	
	
	/**
	 * Looks the visualizer up by path, changes it with setSizing and elementLeave, redraws it,
	 * then unregisters it.
	 */
	private void removeDownloadVisualizer(final String filePath)
	{
		BaseApplication.logMsg("DownloadManager.removeDownloadVisualizer() "+filePath);
		DownloadVisualizer visualizer = getDownloadVisualizer(filePath);
		visualizer.setSizing(2.0f, 0.25f);
		visualizer.elementLeave(4.);
		visualizer.updateGraphic();
		
		removeVisualizer(visualizer);
	}
	
	
	private void removeVisualizer(DownloadVisualizer visualizer)
	{
		// Both collections change under the same lock as getDownloadVisualizer, so the map and the
		// queue stay in step.
		synchronized (this)
		{
			visualizers.remove(visualizer);
			visualizersMap.remove(visualizer.filename);
		}
		
		// Renumbering runs after the lock is released and closes the slot left by the removed
		// visualizer.
		updateVisualizers();
	}
	
	
	
}//end class
