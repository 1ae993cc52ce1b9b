/*
 * One Handler routes each incoming message to the listeners registered for its what code, and
 * picks the listener table by the numeric band the code falls in. Listeners are kept in a list per
 * code, and registering the same one twice adds it only once. Because sendMessage only queues,
 * listeners run later on the dispatcher's own looper thread and never inside the sender's call.
 * After routing, any message whose replyTo messenger has a binder also gets a bare Binder
 * transaction with the same code.
 */
package app.playback;

import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MessageDispatcher extends Handler
{
    /**
     * Maps an Integer code to a list of CommandListener objects, guarded by locking on this map
     * itself.
     */
    private Map syncListeners;
    private Map pendingHandlers;
    private Map listeners;
    private static MessageDispatcher instance;

    private MessageDispatcher()
    {
        syncListeners = null;
        pendingHandlers = null;
        listeners = null;
        syncListeners = new HashMap();
        listeners = new HashMap();
        pendingHandlers = new HashMap();
    }

    /**
     * Lazily builds the one instance. The no-argument Handler constructor binds it to the calling
     * thread's Looper, so the first call must come from a thread that has one.
     */
    public static MessageDispatcher getInstance()
    {
        if(instance == null)
            instance = new MessageDispatcher();
        return instance;
    }

    private void dispatchListeners(Message message)
    {
        // A code with no registrations yields null and nothing is called; otherwise listeners run
        // in registration order.
        List list = (List)listeners.get(Integer.valueOf(message.what));
        if(list != null)
        {
            MessageListener messagelistener;
            for(Iterator iterator = list.iterator(); iterator.hasNext(); messagelistener.onMessage(message))
                messagelistener = (MessageListener)iterator.next();

        }
    }

    private void dispatchSync(Message message)
    {
        synchronized(syncListeners)
        {
            List list = (List)syncListeners.get(Integer.valueOf(message.what));
            if(list != null)
            {
                CommandListener commandlistener;
                for(Iterator iterator = list.iterator(); iterator.hasNext(); commandlistener.onCommand(message))
                    commandlistener = (CommandListener)iterator.next();

            }
        }
    }

    private void dispatchPending(Message message)
    {
        List list = (List)pendingHandlers.get(Integer.valueOf(message.what));
        if(list != null)
        {
            // nothing registers pending handlers, so there is nothing to run here
        }
    }

    private void replyToSender(Message message)
    {
        if(message == null)
            return;
        Messenger messenger = message.replyTo;
        // Only a replyTo with a binder is answered. The transaction uses the message code as its
        // transact code with empty parcels, and flags 0 make it a blocking two-way call.
        if(messenger != null && messenger.getBinder() != null)
        {
            IBinder ibinder = messenger.getBinder();
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try
            {
                ibinder.transact(message.what, data, reply, 0);
            }
            catch(RemoteException remoteexception)
            {
                // ignored
            }
            finally
            {
                // Both pooled parcels are returned whether or not the remote call succeeded.
                data.recycle();
                reply.recycle();
            }
        }
    }

    public void addListener(int what, MessageListener messagelistener)
    {
        synchronized(this)
        {
            List list = (List)listeners.get(Integer.valueOf(what));
            if(list == null)
            {
                list = new ArrayList();
                listeners.put(Integer.valueOf(what), list);
            }
            // Adding the same listener again for one code changes nothing, so it is notified once
            // per message.
            if(!list.contains(messagelistener))
                list.add(messagelistener);
        }
        return;
    }

    public void addSyncListener(int what, CommandListener commandlistener)
    {
        synchronized(syncListeners)
        {
            List list = (List)syncListeners.get(Integer.valueOf(what));
            if(list == null)
            {
                list = new ArrayList();
                syncListeners.put(Integer.valueOf(what), list);
            }
            if(!list.contains(commandlistener))
                list.add(commandlistener);
        }
    }

    public void removeListener(int what, MessageListener messagelistener)
    {
        synchronized(listeners)
        {
            List list = (List)listeners.get(Integer.valueOf(what));
            if(list != null && list.contains(messagelistener))
                list.remove(messagelistener);
            // Once a code's last listener is removed, its entry is dropped and later dispatch
            // finds null for it.
            if(list != null && list.isEmpty())
                listeners.remove(Integer.valueOf(what));
        }
    }

    public void handleMessage(Message message)
    {
        // Example: what 3 goes to command listeners, 1003 to event listeners, 2500 and 3500 to
        // neither, and 4500 to the pending table; 0, 1000 or 1001 match no band.
        if(MessageRanges.isRange0To1000(message))
            dispatchSync(message);
        else
        if(MessageRanges.isRange1001To2000(message))
            dispatchListeners(message);
        else
        if(MessageRanges.isRange3001To4000(message) || MessageRanges.isRange2001To3000(message))
            ;
        else
        if(MessageRanges.isRange4001To5000(message))
            dispatchPending(message);
        // Runs for every message, whether it was routed or not.
        replyToSender(message);
    }
}
