/*
 * Keeps one process-wide map from resource path to LockInfo, created eagerly in a static block and
 * reached through getInstance. Every read and write locks on the map itself, so lock lookups,
 * adds, removals and clearing from different threads don't interleave. getLocks copies the values
 * into a new list while holding that lock, so callers can iterate the result while the map keeps
 * changing.
 */
package wsa.transport.wedav;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 表示WebDAV的锁定资源管理器
 *
 */
public class DAVLockManager 
{
    private static DAVLockManager mgr;
    static
    {
        mgr = new DAVLockManager();
    }
    
    private DAVLockManager(){}
    
    private Map<String, LockInfo> resourceLocks = new HashMap<String, LockInfo>();

    public static DAVLockManager getInstance()
    {
        return mgr;
    }

    public List<LockInfo> getLocks()
    {
        List<LockInfo> locks = new ArrayList<LockInfo>();
        synchronized (resourceLocks)
        {
            Iterator<LockInfo> it = resourceLocks.values().iterator();
            while(it.hasNext())
            {
                locks.add(it.next());
            }
        }
        return locks;
    }
    
    public LockInfo getLock(String path)
    {
        synchronized (resourceLocks)
        {
            return resourceLocks.get(path);
        }
    }
    
    public void addLock(String path, LockInfo lock)
    {
        synchronized (resourceLocks) 
        {
            // A second addLock on the same path replaces the earlier LockInfo.
            resourceLocks.put(path, lock);
        }
    }
    
    public void removeLock(String path)
    {
        synchronized (resourceLocks) 
        {
            resourceLocks.remove(path);
        }

    }

    public void destroyLocks()
    {
        synchronized (resourceLocks) 
        {
            resourceLocks.clear();
        }
    }
}
