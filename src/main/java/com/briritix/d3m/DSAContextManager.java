package com.briritix.d3m;

import com.briritix.dsapi.CommonArgs;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.NotImplementedException;
import com.briritix.dsapi.config.ConfigOpFailedException;
import com.briritix.dsapi.config.IncorrectVersionException;
import com.briritix.dsapi.config.ReadFailedException;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.logging.MVCMsg;
import com.briritix.util.BriritixUtil;
import com.briritix.util.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps at most one shared DSAContext per DSA DN. Unshared contexts are never stored here, so the
 * lookup methods below cannot find them.
 */
public class DSAContextManager {
    private static final Logger logger = Logger.getLogger();

    /**
     * Indexes DSAContexts by DSA DN
     */
    private static Map<DN, DSAContext> contexts =
            Collections.synchronizedMap(new HashMap<DN, DSAContext>());

    /**
     * Get the context for a directory session, creating and storing a new one
     * if necessary.  The DSA DN of the directory session is used as the lookup
     * key.
     */
    public static DSAContext getContext(BriritixDirectorySession session, boolean shared)
        throws D3MException, IncorrectVersionException, ReadFailedException,
        ConfigOpFailedException {
        DSAContext toRet = null;
        DN dsaDN;
       
        dsaDN = session.getDirectoryServerDN();
        // A null DSA DN is rejected even for unshared contexts, because this check runs before the
        // shared test.
        if (dsaDN == null) {
            throw new D3MException("Reading directory session.",
                    "Null directory server DN",
                    "DN in Briritix directory session is null");
        }
        // Unshared contexts bypass the map entirely, so each call gets a fresh context.
        if (!shared) {
            return new DSAContext(session);
        }
        
        // Lookup and insert happen under one lock. Otherwise two callers for the same DN could
        // each create a context, and the later put would silently replace the earlier one.
        synchronized(contexts) {
            toRet = getExistingContext(dsaDN);
            if (toRet != null) {
                // An existing context is kept and handed the new session, so anyone already
                // holding this context sees the latest session.
                toRet.setDS(session);
            } else {
                toRet = new DSAContext(session);
                contexts.put(dsaDN, toRet);
            }
        }
        return toRet;
    }

    /**
     * Get a directory session bound using the given profile.  A managed
     * profile binds with its credentials, otherwise an anonymous bind is
     * made.  The session's context is stored for sharing if shared is true.
     * @throws DSAPIException
     */
    public static BriritixDirectorySession getSession(BindProfile profile, boolean shared)
        throws DSAPIException, D3MException {
        BriritixDirectorySession ds;

        try {
            if (profile.isManaged()) {
                if (profile.isPasswordRequired()) {
                    String detail = "";
                    // Strong binds report the missing passphrase against the user DN; other bind
                    // types report the missing password against the bind DN.
                    if (profile.getBindType() == BindProfile.BindType.STRONG) {
                        detail = "The passphrase for the identity\n \"" + profile.getUserDN() +
                        "\" is absent in the bind profile.";
                    } else {
                        detail = "The password for the bind DN\n \"" + profile.getBindDN() +
                        "\" is absent in the bind profile.";
                    }
                    throw new D3MException("Reading bind profile.", "Password required", detail);
                }
                ds = profile.bind(new CommonArgs()).session;
                MVCMsg.dsa_bind_ok(profile.getBindProfileAddress() + "",profile.getBindType() + "");
            } else {
                ds = new BriritixDirectorySession(profile.getBindProfileAddress().toString());
                try {
                    ds.bind(null);
                    MVCMsg.dsa_bind_ok(profile.getBindProfileAddress() + "","Anonymous");
                } catch (NotImplementedException e) {
                    throw logger.unexpected(e);
                }
            }
        } catch (DSAPIException e) {
            // Every bind failure is logged, whether or not the context is shared.
            MVCMsg.dsa_bind_fail(profile.getBindProfileAddress() + "",
                    profile.getBindType() + "",e.getMessage());
            if (!shared) {
                throw e;
            }
            /* Reload the existing shared context, if still bound, before
             * rethrowing the bind failure.
             */
            DSAContext context = getExistingContext(profile.getKnownDsaDN());
            if (context != null && context.getDS().isBound()) {
                try {
                    context.reloadAllObjects();
                } catch (DSAPIException e2) {
                    // Ignored, the bind failure is thrown below
                }
            }
            throw e;
        }
        // If the DSA DN reported by the server differs from the profile's, the session is unbound
        // before throwing, so no bound session is left behind.
        if (BriritixUtil.checkEqualsWhenNull(profile.getKnownDsaDN(),
                ds.getDirectoryServerDN()) == false) {
            ds.unbind();
            throw new D3MException("Reading directory session.",
                    "Invalid directory server DN",
                    "DN in bind profile (" + profile.getKnownDsaDN() + ") does "
                    + "not match that obtained from directory server (" +
                    ds.getDirectoryServerDN() + ")");
        }
        // If context creation fails, the just-bound session is unbound before rethrowing, so it
        // does not outlive the failed call.
        try {
            getContext(ds, shared);
            return ds;
        } catch (D3MException e) {
            ds.unbind();
            throw e;
        } catch (DSAPIException e) {
            ds.unbind();
            throw e;
        }
    }

    /**
     * Get an existing directory session, or create a new one and bind to a directory.
     *
     * The directory to connect to or session to get is defined by the given DSA DN.
     * A bind profile is obtained for the DSA DN, if no bind profile exists then
     * null is returned.
     * <p>
     * If not shared, a new session is bound using the bind profile.
     * <p>
     * If shared and a bound context already exists, its objects are reloaded
     * and its session is returned.  If no context exists, or it is not bound,
     * or the reload fails and leaves it unbound, a new session is bound using
     * the bind profile.
     * <p>
     * If DNs in the bind profile and bound directory do not match, the
     * session is unbound and a D3MException is thrown.
     * @param dn The DSA DN to connect to or get session for
     */
    public static BriritixDirectorySession getSession(DN dn, boolean shared) throws D3MException,
    DSAPIException {

        if (!shared) {
            BindProfile bp = D3MUtil.getProfile(dn);
            if (bp == null) {
                return null;
            }
            return DSAContextManager.getSession(bp, false);
        }
        // The check, reload and rebind all run under the map lock, so concurrent callers for one
        // DN cannot each bind a new session. The nested getContext call re-enters the same
        // monitor.
        synchronized(contexts) {
            DSAContext context = getExistingContext(dn);
            if (context != null) {
                if (context.getDS().isBound()) {
                    /* Reload the context to check that the session is still
                     * usable; if the reload leaves it unbound, a new session
                     * is created below.
                     */
                    try {
                        context.reloadAllObjects();
                    } catch (DSAPIException e) {
                        // A reload failure that leaves the session bound propagates to the caller.
                        // Only a session that has dropped is replaced with a new bind.
                        if (context.getDS().isBound()) {
                            throw e;
                        }
                        context = null;
                    }
                } else {
                    context = null;
                }
            }
            if (context != null) {
                return context.getDS();
            } else {
                BindProfile bp = D3MUtil.getProfile(dn);
                if (bp == null) {
                    // With no bind profile left, the stale context is discarded and null returned.
                    DSAContextManager.contexts.remove(dn);
                    return null;
                }
                return DSAContextManager.getSession(bp, true);
            }
        }
    }

    /**
     * Get a managed context if it already exists, does not create one if it
     * doesn't exist.
     * @param dsaDN Needs to be the X.500 spec named DN of the DSA, not the IA5String form.
     */
    public static DSAContext getExistingManagedContext(DN dsaDN) {
        BindProfile bp = D3MUtil.getProfile(dsaDN);
        if (bp == null) {
            return null;
        }
        // "Managed" is decided by the current bind profile, not the stored context. A DN without a
        // profile returns null even when a context is stored.
        if (bp.isManaged()) {
            return contexts.get(dsaDN);
        }
        return null;
    }

    /**
     * Get a (managed or unmanaged) context if it already exists, does not
     * create one if it doesn't exist.
     * @param dsaDN Needs to be the X.500 spec named DN of the DSA, not the IA5String form.
     */
    public static DSAContext getExistingContext(DN dsaDN) {
        if (dsaDN == null) {
            return null;
        }
        return contexts.get(dsaDN);
    }

    /**
     * Get a managed session if it already exists, does not create one if it
     * doesn't exist.
     * @param dsaDN Needs to be the X.500 spec named DN of the DSA, not the IA5String form.
     */
    public static BriritixDirectorySession getExistingManagedSession(DN dsaDN) {
        DSAContext context = getExistingManagedContext(dsaDN);
        if (context == null) {
            return null;
        }
        return context.getDS();
    }

    /**
     * Get a (managed or unmanaged) session if it already exists, does not
     * create one if it doesn't exist.
     * @param dsaDN Needs to be the X.500 spec named DN of the DSA, not the IA5String form.
     */
    public static BriritixDirectorySession getExistingSession(DN dsaDN) {
        DSAContext context = getExistingContext(dsaDN);
        if (context == null) {
            return null;
        }
        return context.getDS();
    }

    /**
     * Returns true if there already exists a managed context associated with
     * the given DSA DN, false otherwise.
     * @param dsaDN Needs to be the X.500 spec named DN of the DSA, not the IA5String form.
     */
    public static boolean isExistingManagedContext(DN dsaDN) {
        return DSAContextManager.getExistingManagedContext(dsaDN) != null;
    }

    /**
     * Returns true if there already exists a (managed or unmanaged) context
     * associated with the given DSA DN, false otherwise.
     * @param dsaDN Needs to be the X.500 spec named DN of the DSA, not the IA5String form.
     */
    public static boolean isExistingContext(DN dsaDN) {
        return DSAContextManager.getExistingContext(dsaDN) != null;
    }

    /**
     * Removes the context associated with the given DSA DN, closes the
     * window linked to the context.  If no context exists, does nothing.
     * @param dsaDN Needs to be the X.500 spec named DN of the DSA, not the IA5String form.
     */
    public static DSAContext removeContext(DN dsaDN) {
        DSAContext toRemove;
        // Removal and window close happen under one lock, so no other caller can fetch the context
        // in between.
        synchronized(contexts) {
            toRemove = getExistingContext(dsaDN);
            if (toRemove != null) {
                contexts.remove(dsaDN);
                toRemove.closeWindow();
            }
        }
        return toRemove;
    }

    public static void removeAllContexts() {
        // Iterating a synchronizedMap's key set requires holding the map's lock; without it, a
        // concurrent put could break the iteration.
        synchronized(contexts) {
            for (DN toClose: contexts.keySet()) {
                DSAContext context = contexts.get(toClose);
                if (context != null) {
                    context.closeWindow();
                }
            }
            contexts.clear();
        }
    }
}
