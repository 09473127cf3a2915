/*
 * Handles the result of a Facebook login for MainActivity. On success it stores the access token,
 * runs the activity's Graph request asynchronously, fills in Facebook data, hides the header's
 * login button and records a sign-in statistic. Cancel is ignored, and errors show a short
 * snackbar on the header view.
 */
package com.briderex.android.bonnbaskets;

import android.support.design.widget.Snackbar;
import android.view.View;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginResult;
import com.briderex.android.Stats;

class FacebookLoginCallback implements FacebookCallback<LoginResult> {

	final MainActivity activity;

	FacebookLoginCallback(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess(LoginResult loginResult)
	{
		activity.accessToken = loginResult.getAccessToken();
		GraphRequest gRequest = activity.CreateRequest();
		gRequest.executeAsync();
		activity.setFacebookData();
		activity.headerFragment.getView().findViewById(R.id.btn_fblogin).setVisibility(View.GONE);
		Stats.FacebookSignIn();
	}

	@Override
	public void onCancel() {}

	@Override
	public void onError(FacebookException error)
	{
		Snackbar.make(activity.headerFragment.getView(), "LOGIN ERROR!", Snackbar.LENGTH_SHORT).show();
	}
}
