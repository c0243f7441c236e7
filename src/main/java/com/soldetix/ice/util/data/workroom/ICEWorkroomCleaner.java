package com.soldetix.ice.util.data.workroom;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Background thread that deletes the enqueued files and directories, so the
 * calling threads do not wait for the deletion.
 */
public class ICEWorkroomCleaner extends Thread
{
	/**
	 * Unbounded, so deleteFile never blocks the caller.
	 */
	BlockingQueue<File> toBeDeleted = new LinkedBlockingQueue<File>();
	private boolean runnable = true;
	/**
	 * Directories marked for cleanup whose deletion has not finished yet.
	 */
	private final Set<File> markedForCleanup = new HashSet<File>();

	public ICEWorkroomCleaner()
	{
		setName("WorkroomCleaner");
		// this thread has minimal importance
		setPriority(Thread.MIN_PRIORITY);
	}

	@Override
	public void run()
	{
		File dirToDelete = null;
		try
		{
			// take blocks until work arrives and never returns null, so the loop exits only
			// through interruption. Clearing runnable alone does not end a blocked take.
			while (runnable && (dirToDelete = toBeDeleted.take()) != null)
			{
				deleteDir(dirToDelete);
				cleanupFinalized(dirToDelete);
			}
		}
		catch (InterruptedException ie)
		{
			// stop the thread deleting all enqueued elements and don't wait anymore
			runnable = false;
			// On interrupt, whatever is still queued is deleted synchronously before the thread
			// ends. Files enqueued after this drain are never deleted.
			while ((dirToDelete = toBeDeleted.poll()) != null)
			{
				deleteDir(dirToDelete);
				cleanupFinalized(dirToDelete);
			}
		}
	}

	public void deleteFile(File f)
	{
		toBeDeleted.add(f);
	}

	/**
	 * Marks a directory as being cleaned up, until its deletion (queued with deleteFile) is done.
	 */
	public void markForCleanup(File dir)
	{
		synchronized (markedForCleanup)
		{
			markedForCleanup.add(dir);
		}
	}

	/**
	 * Waits up to timeout milliseconds for the cleanup of a marked directory to finish.
	 *
	 * @return true if the directory is not (or no longer) marked for cleanup
	 */
	public boolean isCleanupFinalizedWithWait(File dir, long timeout)
	{
		long end = System.currentTimeMillis() + timeout;
		synchronized (markedForCleanup)
		{
			long left = timeout;
			while (markedForCleanup.contains(dir) && left > 0)
			{
				try
				{
					markedForCleanup.wait(left);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					break;
				}
				left = end - System.currentTimeMillis();
			}
			return !markedForCleanup.contains(dir);
		}
	}

	private void cleanupFinalized(File dir)
	{
		synchronized (markedForCleanup)
		{
			if (markedForCleanup.remove(dir))
			{
				markedForCleanup.notifyAll();
			}
		}
	}

	public void stopThread()
	{
		// runnable is not volatile; the interrupt is what reliably stops the thread.
		runnable = false;
		interrupt();
	}
	
	/**
	 * Deletes the specified directory and all of its contents. What cannot be
	 * deleted now is marked for deletion on exit.
	 *
	 * @param dir directory
	 * @return a boolean value indicating if the directory has been deleted or not
	 */
	private boolean deleteDir(File dir)
	{
		if (dir.isDirectory())
		{
			String[] children = dir.list();
			// list() returns null on an I/O error; the children are then skipped here. The
			// recursion stops at the first child that fails, leaving the later children and the
			// parent in place.
			for (int i = 0; children != null && i < children.length; i++)
			{
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) return false;
			}
		}

		// For a directory, this succeeds only if every child was removed above. A failed delete is
		// retried at JVM exit.
		boolean deleted = dir.delete();

		if (!deleted)
		{
			try
			{
				dir.deleteOnExit();
			}
			catch (Throwable cause)
			{}

		}

		return deleted;
	}

}
