package com.evvetia.library.api.models;

/**
 * A successful response: the raw body and, when the callback named a model class, the body
 * parsed into it.
 */
public class APIResponse<M> {
    private String mResponseText;
    private M mModel;

    public String getResponseText() {
        return mResponseText;
    }

    public void setResponseText(String responseText) {
        mResponseText = responseText;
    }

    /**
     * Null when no model class was given or the body did not parse.
     */
    public M getModel() {
        return mModel;
    }

    public void setModel(M model) {
        mModel = model;
    }
}
