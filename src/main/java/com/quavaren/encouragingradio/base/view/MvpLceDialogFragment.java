/*
 * Gives a DialogFragment Mosby's MVP wiring and its loading, content and error view switching.
 * Each lifecycle callback runs the DialogFragment's own code first and then forwards to a
 * FragmentMvpDelegate, which is made on first use and reaches the presenter through
 * createPresenter, getPresenter, setPresenter and getMvpView. onViewCreated looks up the three
 * views that showLoading, showContent and showError switch between with LceAnimator, so those
 * three must not run before the view exists. A tap on the error view calls loadData(false) to load
 * again.
 */
package com.quavaren.encouragingradio.base.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.hannesdorfmann.mosby.mvp.MvpPresenter;
import com.hannesdorfmann.mosby.mvp.R;
import com.hannesdorfmann.mosby.mvp.delegate.BaseMvpDelegateCallback;
import com.hannesdorfmann.mosby.mvp.delegate.FragmentMvpDelegate;
import com.hannesdorfmann.mosby.mvp.delegate.FragmentMvpDelegateImpl;
import com.hannesdorfmann.mosby.mvp.lce.LceAnimator;
import com.hannesdorfmann.mosby.mvp.lce.MvpLceView;

/**
 * A {@link DialogFragment} with Mosby's MVP delegate and its loading-content-error views, like Mosby's
 * MvpLceFragment. The layout has views with the ids loadingView, contentView and errorView (a TextView).
 */
public abstract class MvpLceDialogFragment<CV extends View, M, V extends MvpLceView<M>, P extends MvpPresenter<V>>
        extends DialogFragment implements MvpLceView<M>, BaseMvpDelegateCallback<V, P> {

    protected View loadingView;
    protected CV contentView;
    protected TextView errorView;
    /**
     * Stored here for the delegate through setPresenter and getPresenter; this class never assigns
     * it on its own.
     */
    protected P presenter;

    /**
     * Made by the first getMvpDelegate call, whichever lifecycle callback that comes from.
     */
    private FragmentMvpDelegate<V, P> _mvpDelegate;

    @NonNull
    public abstract P createPresenter();

    /**
     * @return The message shown in the error view for the throwable
     */
    protected abstract String getErrorMessage(Throwable e, boolean pullToRefresh);

    @SuppressWarnings("unchecked")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = view.findViewById(R.id.loadingView);
        // The cast to CV is unchecked, so a contentView of the wrong type fails only where a
        // subclass uses it as CV.
        contentView = (CV) view.findViewById(R.id.contentView);
        // The layout must contain an errorView that is a TextView, as the click listener is set on
        // it with no null check.
        errorView = view.findViewById(R.id.errorView);
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData(false);
            }
        });
        // Called after the three views are found, so anything the delegate starts here already
        // sees them.
        getMvpDelegate().onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getMvpDelegate().onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getMvpDelegate().onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        getMvpDelegate().onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        getMvpDelegate().onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        getMvpDelegate().onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        getMvpDelegate().onStop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        getMvpDelegate().onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getMvpDelegate().onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getMvpDelegate().onDestroy();
    }

    /**
     * The deprecated Activity form is overridden because the delegate's onAttach takes an
     * Activity.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        getMvpDelegate().onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getMvpDelegate().onDetach();
    }

    /**
     * Lazily creates the delegate, so every caller, in any order, shares the one instance.
     */
    @NonNull
    protected FragmentMvpDelegate<V, P> getMvpDelegate() {
        if (_mvpDelegate == null) {
            _mvpDelegate = new FragmentMvpDelegateImpl<>(this);
        }
        return _mvpDelegate;
    }

    @Override
    public P getPresenter() {
        return presenter;
    }

    @Override
    public void setPresenter(P presenter) {
        this.presenter = presenter;
    }

    @SuppressWarnings("unchecked")
    @Override
    public V getMvpView() {
        return (V) this;
    }

    @Override
    public boolean isRetainInstance() {
        return getRetainInstance();
    }

    /**
     * True only when retention is on, an activity is attached and that activity is being recreated
     * for a configuration change; otherwise false.
     */
    @Override
    public boolean shouldInstanceBeRetained() {
        FragmentActivity activity = getActivity();
        return getRetainInstance() && activity != null && activity.isChangingConfigurations();
    }

    @Override
    public void showLoading(boolean pullToRefresh) {
        // A pull-to-refresh load keeps the current view on screen; only a full load switches to
        // the loading view.
        if (!pullToRefresh) {
            LceAnimator.showLoading(loadingView, contentView, errorView);
        }
    }

    @Override
    public void showContent() {
        LceAnimator.showContent(loadingView, contentView, errorView);
    }

    @Override
    public void showError(Throwable e, boolean pullToRefresh) {
        // The message is set before the switch so the error view appears with its text already in
        // place.
        errorView.setText(getErrorMessage(e, pullToRefresh));
        LceAnimator.showErrorView(loadingView, contentView, errorView);
    }
}
