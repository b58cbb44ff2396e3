/*
 * Base for request callbacks typed by the response model M. When an activity is set, onStart shows
 * progress, onFail shows the error code, and onCancel or onEnd hide progress. Subclasses override
 * onSuccess to consume the typed response. The no-argument constructor, which every other
 * constructor reaches, reads M from the subclass declaration for getResponseModelClass.
 */
package com.evvetia.library.api.callbacks;

import android.content.DialogInterface;

import com.evvetia.library.activities.BaseActivity;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.APIResponse;
import com.evvetia.library.utils.TextUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class APICallback<M> {

	public BaseActivity activity;

	/**
	 * When isStringEmpty reports this empty, onStart shows no progress and onEnd hides none.
	 */
	String spinnerText;
	/**
	 * Passed to showProgress, so it must be set before onStart to take effect.
	 */
	public DialogInterface.OnKeyListener keyListener;
	private Class<M> responseModelClass;

	public APICallback(BaseActivity activity, String spinnerText) {
		this(activity);
		this.spinnerText = spinnerText;
	}

	public APICallback(BaseActivity activity, int spinnerTextResource) {
		// The text is resolved at construction, so activity must be non-null here or getString
		// throws NullPointerException.
		this(activity, activity.getString(spinnerTextResource));
	}

	public APICallback(BaseActivity activity) {
		this();
		this.activity = activity;
	}

	@SuppressWarnings("unchecked")
	public APICallback() {
		// Only a subclass that names a concrete type argument directly, e.g. new
		// APICallback<User>(activity) {}, yields a model class. Otherwise, a type variable or a
		// parameterized type among them, responseModelClass stays null.
		Type superClass = getClass().getGenericSuperclass();
		if (superClass instanceof ParameterizedType) {
			ParameterizedType parameterized = (ParameterizedType) superClass;
			Type typeArgument = parameterized.getActualTypeArguments()[0];
			if (typeArgument instanceof Class) {
				this.responseModelClass = (Class<M>) typeArgument;
			}
		}
	}

	public Class<M> getResponseModelClass() {
		return responseModelClass;
	}

	public void onStart(APIRequest request) {
		if (activity != null && !TextUtils.isStringEmpty(spinnerText)) {
			activity.showProgress(spinnerText, keyListener);
		}
	}

	public void onFail(APIRequest request, int errorCode) {
		if (activity != null) {
			activity.showError(errorCode);
		}
	}

	public void onSuccess(APIRequest request, APIResponse<M> response) {
	}

	/**
	 * Hides progress whether or not spinnerText was set, unlike onEnd.
	 */
	public void onCancel(APIRequest request) {
		if (activity != null) {
			activity.hideProgress();
		}
	}

	public void onEnd(APIRequest request) {
		hideProgress();
	}

	private void hideProgress() {
		if (activity != null && !TextUtils.isStringEmpty(spinnerText)) {
			activity.hideProgress();
		}
	}
}
