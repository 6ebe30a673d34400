package org.norberix.rootchecker;

import android.view.View;
import android.view.animation.Animation;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

/**
 * Fragment base that caches view lookups by id and skips the first animation after a detach.
 */
public abstract class BaseFragment extends Fragment {
    private HashMap<Integer, View> viewCache;
    private boolean detached;

    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    /**
     * Returns null and caches nothing while getView() has no root view. A null lookup result is stored,
     * but get() then yields null, so that id is searched again on every call.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }
        View view = this.viewCache.get(id);
        if (view == null) {
            View rootView = getView();
            if (rootView == null) {
                return null;
            }
            view = rootView.findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every cached view, so later lookups search the root view afresh.
        clearViewCache();
    }

    public void onInit() {
    }

    public void onRelease() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.debug(getClass().getSimpleName(), "onDetach");
        // Read and reset by the next onCreateAnimation call.
        this.detached = true;
    }

    // After a detach, the next animation request gets an empty animation once.
    @Override
    public final Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        boolean wasDetached = this.detached;
        // Cleared before branching, so only one animation request per detach is affected.
        this.detached = false;
        if (wasDetached) {
            Logger.debug(getClass().getSimpleName(), "null Animation");
            return new NullAnimation();
        }
        Logger.debug(getClass().getSimpleName(), "new Animation!!!");
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Adds no transformation to Animation, so nothing visibly moves while it runs.
     */
    public static final class NullAnimation extends Animation {
        NullAnimation() {
        }
    }
}
