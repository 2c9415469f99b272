/*
 * Runs a single desktop session over two HTTP verbs. A GET, once admitted, installs its own event
 * queue and the peer's address. The same request thread then stays in a loop, writing each queued
 * event as one line until closeSession queues the CLOSE marker. POSTs from that same peer are
 * parsed into events; heartbeats are answered through the queue and everything else goes to the
 * listeners. Two locks divide the work: mOpenLock serialises openings, including the blocking
 * confirm dialog, while the instance lock guards the session fields so getters and senders never
 * wait on the dialog.
 */
package com.priravel.truedroid.server;

import android.content.Context;
import android.util.Log;

import com.priravel.truedroid.app.Constants;
import com.priravel.truedroid.app.TrueDroidBlockingConfirmDialog;
import com.priravel.truedroid.session.HeartbeatEvent;
import com.priravel.truedroid.session.ISessionControl;
import com.priravel.truedroid.session.ISessionListener;
import com.priravel.truedroid.session.SessionEvent;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.util.IO;

/**
 * The session with one desktop. GET opens it (asking the user unless a QR link allowed the visit)
 * and keeps the response open: the request's thread writes each queued event as one line. POST
 * takes one event from the peer. Events are queued, so any thread may send them.
 */
public class TrueDroidSessionServlet extends TrueDroidServlet implements ISessionControl {
    private static final long serialVersionUID = -2486326094218542147L;
    private static final String LOGTAG = "TrueDroidSessionServlet";

    /**
     * Close code passed to listeners when the stream can no longer be written or its thread is
     * interrupted.
     */
    private static final int CLOSE_CODE_CLIENT_GONE = 4001;
    // Queued by closeSession to end the stream.
    private static final SessionEvent CLOSE = new SessionEvent();

    /**
     * Copy-on-write, so listeners may be added or removed while another thread iterates them to
     * deliver an event.
     */
    private final List<ISessionListener> mListeners = new CopyOnWriteArrayList<ISessionListener>();
    private final Object mOpenLock = new Object();
    private String mPeerAddress;
    private String mLocalAddress;
    private BlockingQueue<SessionEvent> mEvents;

    public TrueDroidSessionServlet(Context context) {
        super(context);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String peer = request.getRemoteAddr();
        // Built before locking and installed only if the session is admitted, so a refused request
        // leaves no queue behind.
        BlockingQueue<SessionEvent> events = new LinkedBlockingQueue<SessionEvent>();
        // One opening at a time, so a second desktop waits for the user's answer to the first.
        synchronized (mOpenLock) {
            // A second GET while a session is open gets 409 and the first session stays intact.
            if (getSessionPeerAddress() != null) {
                response.sendError(HttpServletResponse.SC_CONFLICT);
                return;
            }
            boolean allowed = mApplication.getSharedPreferences(Constants.VISIT_SETTING_HREF, Context.MODE_PRIVATE)
                    .getBoolean(Constants.ALLOW_VISIT, false);
            TrueDroidBlockingConfirmDialog dialog = TrueDroidBlockingConfirmDialog.getInstance();
            // Without the saved allow flag, the user must confirm; with no dialog instance
            // available, the visit is refused.
            if (!allowed && (dialog == null || !dialog.confirm(peer))) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            response.setContentType("text/xml; charset=utf-8");
            // Commits the headers at once, so the peer sees the session open before any event is
            // written.
            response.flushBuffer();
            synchronized (this) {
                mPeerAddress = peer;
                mLocalAddress = request.getLocalAddr();
                mEvents = events;
            }
        }
        Log.d(LOGTAG, "session opened by " + peer);
        // Listeners are told outside both locks, so a slow listener cannot block other openings or
        // senders.
        for (ISessionListener listener : mListeners) {
            listener.onSessionOpen(peer);
        }

        OutputStream out = response.getOutputStream();
        TrueDroidParser parser = new TrueDroidParser();
        try {
            // The local queue reference keeps working after closeSession clears mEvents, so events
            // queued before CLOSE are still written, in order.
            for (SessionEvent event = events.take(); event != CLOSE; event = events.take()) {
                String line;
                try {
                    line = parser.generateSessionEvent(event) + "\n";
                } catch (Exception e) {
                    Log.e(LOGTAG, "", e);
                    // An event that fails to serialise is skipped and the stream goes on.
                    continue;
                }
                try {
                    out.write(line.getBytes("UTF-8"));
                    out.flush();
                } catch (IOException e) {
                    Log.w(LOGTAG, "session stream lost", e);
                    // A failed write ends the session, which queues CLOSE on this already-finished
                    // queue and notifies listeners with 4001.
                    closeSession(CLOSE_CODE_CLIENT_GONE, "Client gone");
                    return;
                }
            }
        } catch (InterruptedException e) {
            closeSession(CLOSE_CODE_CLIENT_GONE, "Interrupted");
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // With no session open the peer address is null and the comparison is false, so every POST
        // gets 403.
        if (!request.getRemoteAddr().equals(getSessionPeerAddress())) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        SessionEvent event;
        try {
            event = new TrueDroidParser().buildSessionEvent(IO.toString(request.getInputStream(), "UTF-8"));
        } catch (Exception e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        // Type 100 is answered here with type 101, echoing the id with the current time, and never
        // reaches the listeners.
        if (event.mEventType == 100) {
            HeartbeatEvent heartbeat = new HeartbeatEvent();
            heartbeat.mHeartbeatId = ((HeartbeatEvent) event.mEventArgs).mHeartbeatId;
            heartbeat.mHeartbeatTime = System.currentTimeMillis();
            SessionEvent reply = new SessionEvent();
            reply.mEventType = 101;
            reply.mEventArgs = heartbeat;
            // Queued rather than written, because only the GET thread owns the response stream.
            sendSessionEvent(reply);
        } else {
            for (ISessionListener listener : mListeners) {
                listener.onSessionEvent(event);
            }
        }
    }

    @Override
    public void addSessionListener(ISessionListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeSessionListener(ISessionListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public synchronized String getSessionPeerAddress() {
        return mPeerAddress;
    }

    @Override
    public synchronized String getSessionLocalAddress() {
        return mLocalAddress;
    }

    /**
     * Ends the stream of the open session; no-op while none is open.
     */
    @Override
    public void closeSession(int code, String reason) {
        synchronized (this) {
            if (mPeerAddress == null) {
                return;
            }
            // CLOSE must go in before mEvents is cleared, or the streaming thread would wait on
            // take forever; a second call returns early because mPeerAddress is already null.
            mEvents.add(CLOSE);
            mEvents = null;
            mPeerAddress = null;
            mLocalAddress = null;
        }
        Log.d(LOGTAG, "session closed: " + code + " " + reason);
        for (ISessionListener listener : mListeners) {
            listener.onSessionClose(code, reason);
        }
    }

    /**
     * Dropped while no session is open.
     */
    @Override
    public synchronized void sendSessionEvent(SessionEvent event) {
        // Sharing the lock with closeSession means an event either joins the queue ahead of CLOSE
        // or is dropped once mEvents is null.
        if (mEvents != null) {
            mEvents.add(event);
        }
    }
}
