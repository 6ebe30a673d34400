package org.norberix.rootchecker;

import android.view.View;
import android.view.animation.Animation;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

/**
 * Fragment base that caches view lookups by id and skips the first animation after a detach.
 */
public abstract class BaseFragment extends Fragment {
    private HashMap _$_findViewCache;
    private boolean detached;

    public void clearViewCache() {
        HashMap hashMap = this._$_findViewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * Returns null and caches nothing while getView() has no root view. A null lookup result is stored,
     * but get() then yields null, so that id is searched again on every call.
     */
    public View findCachedView(int i) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }
        View view = (View) this._$_findViewCache.get(Integer.valueOf(i));
        if (view == null) {
            View rootView = getView();
            if (rootView == null) {
                return null;
            }
            view = rootView.findViewById(i);
            this._$_findViewCache.put(Integer.valueOf(i), view);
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
        Logger logger = Logger.instance;
        String simpleName = getClass().getSimpleName();
        Intrinsics.checkNotNullExpressionValue(simpleName, "this.javaClass.simpleName");
        Logger.debug(simpleName, "onDetach");
        // Read and reset by the next onCreateAnimation call.
        this.detached = true;
    }

    // After a detach, the next animation request gets an empty animation once.
    @Override
    public final Animation onCreateAnimation(int i, boolean z, int i2) {
        boolean wasDetached = this.detached;
        // Cleared before branching, so only one animation request per detach is affected.
        this.detached = false;
        if (wasDetached) {
            Logger logger = Logger.instance;
            String simpleName = getClass().getSimpleName();
            Intrinsics.checkNotNullExpressionValue(simpleName, "this.javaClass.simpleName");
            Logger.debug(simpleName, "null Animation");
            return new NullAnimation();
        }
        Logger logger2 = Logger.instance;
        String simpleName2 = getClass().getSimpleName();
        Intrinsics.checkNotNullExpressionValue(simpleName2, "this.javaClass.simpleName");
        Logger.debug(simpleName2, "new Animation!!!");
        return super.onCreateAnimation(i, z, i2);
    }

    /**
     * Adds no transformation to Animation, so nothing visibly moves while it runs.
     */
    public static final class NullAnimation extends Animation {
        NullAnimation() {
        }
    }
}
