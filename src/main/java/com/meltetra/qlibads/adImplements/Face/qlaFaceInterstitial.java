/*
 * Loads and shows a Facebook full-screen interstitial and reports its events to the delegate.
 * mLoadAd checks its input, creates the InterstitialAd, attaches a listener that forwards
 * dismissal, error, load and click callbacks, registers test devices in debug builds, starts the
 * load and registers an OnDestroy observer. No view is added to parentView; mShowAd calls show()
 * and sets varShow, which mIsShowing reports. mIsAdAvailable asks the SDK whether the ad has
 * loaded. mUnloadAd clears varShow and the listener, destroys the ad and stops the observer.
 */
package com.meltetra.qlibads.adImplements.Face;

import android.content.Context;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.meltetra.qlibads.qAdDelegate;
import com.meltetra.qlibads.qlaAd;
import com.meltetra.qlibads.qlaAdType;
import com.meltetra.qlibads.qlaEvent;
import com.meltetra.qlibads.qlaUtils;
import com.meltetra.qlibads.util.CGSize;
import com.meltetra.qlibads.util.qlaAdEvents;

import java.util.ArrayList;
import java.util.List;

public class qlaFaceInterstitial extends qlaAd {
	
	//	#################################################################
	//	SECTION Variables
	//	#################################################################
	private boolean				varShow;
	/**
	 * Null until mLoadAd and again after mUnloadAd; each public method checks it first.
	 */
	private InterstitialAd		varFaceAd;
	
	//	#################################################################
	//	SECTION init
	//	#################################################################
	public qlaFaceInterstitial() {
	}

	protected qlaFaceInterstitial(qAdDelegate iDelegate, ViewGroup iParentView) {
		super(iDelegate, iParentView);
	}
	
	//	#################################################################
	//	SECTION Delegate
	//	#################################################################
	//-----------------------------------------------------------------------------------------------------------------
	// Type
	@Override
	public qlaAdType mGetType() {
		return qlaAdType.qlaAdTypeInterstitial;
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Init
	@Override
	protected void mInit() {
		super.mInit();
		varFaceAd 	= null;
		// varShow becomes true only in mShowAd.
		varShow		= false;
	}

	//-----------------------------------------------------------------------------------------------------------------
	//	Events Methods
	@Override
	public int mLoadAd(String iAdId, CGSize iSize){
		
		//	Log
		qlaUtils.ILog("loadFacebook");
		
		//	Check superclass
		if (super.mLoadAd(iAdId, iSize)!=0){
			// Return codes: -2 for a superclass refusal, a bad id or no context, 1 when an ad
			// already exists, and 0 once loading starts; parentView is never needed.
			return -2;
		}
		
		//	Check iAdId
		if (iAdId == null){
			qlaUtils.DLog("Invalid input");
			return -2;
		}
		
		if (iAdId.length()==0){
			qlaUtils.DLog("Invalid input length");
			return -2;
		}
		
		//	Is Allocated
		if (varFaceAd!=null){
			// No new load is made; call mUnloadAd first to load another id.
			return 1;
		}
		
		//	Get Context
		Context VlvarContextSelf = qlaUtils.smGetContext();
		if (VlvarContextSelf==null){
			qlaUtils.DLog("Invalid return of smGetContext()");
			return -2;
			}
		
		//	Facebook Interstitial Init
		varFaceAd = new InterstitialAd(VlvarContextSelf, iAdId);
		
		//	Listener
		varFaceAd.setAdListener(new InterstitialAdListener() {
			
			@Override
			public void onLoggingImpression(Ad iAd) {
			}
			
			@Override
			public void onInterstitialDisplayed(Ad iAd) {
			}
			
			@Override
			public void onInterstitialDismissed(Ad iAd) {
				// Dismissal reaches the delegate as mOnCloseAd; varShow is left unchanged here,
				// and only mUnloadAd sets it back to false.
				adClose(iAd);
			}
			
			@Override
			public void onError(Ad iAd, AdError iError) {
				adView(iAd,iError);
			}
			
			@Override
			public void onAdLoaded(Ad iAd) {
				adViewDidReceiveAd(iAd);
			}
			
			@Override
			public void onAdClicked(Ad iAd){
				adViewDidClick(iAd);
			}
		});
		
		//	Is debug
		if (qlaUtils.smGetQlaIsDebug()){
			// In debug builds the SHA1 device identifier is added to the SDK's test devices.
			String VlvarSHA1 			= qlaUtils.smDeviceUniqueIdentifier(qlaUtils.qlaUtilsHashType.qlaUtilsHashTypeSha1);
			List<String> VlDevices		= new ArrayList<String>();
			VlDevices.add(VlvarSHA1);
			AdSettings.addTestDevices(VlDevices);
		}
		
		//	Load
		varFaceAd.loadAd();
		
		//	View Life Test
		mStartObserverAppLifecycle();
		
		//	Return
		return 0;
	}
	
	/**
	 * Returns -2 when nothing is loaded. The listener is cleared before destroy so no late
	 * callback reaches the delegate.
	 */
	@Override
	public int mUnloadAd(){
		
		//	Log
		qlaUtils.ILog("unloadFacebook");
		
		//	check
		if (varFaceAd==null){
			return -2;
		}
		
		//	Set display
		varShow		= false;
		
		//	Remove Listener
		varFaceAd.setAdListener(null);
				
		//	Finish
		varFaceAd.destroy();
		
		//	Release
		varFaceAd	= null;
		
		//	Test life
		mStopObserverAppLifecycle();
		
		//	Return
		return 0;
	}

	/**
	 * The iShow flag is not read, so any call shows the ad. varShow is set after show() whether or
	 * not isAdLoaded is true.
	 */
	@Override
	public void mShowAd(boolean iShow) {

		//	Check Input Parameter
		if (adId == null){
			qlaUtils.DLog("Invalid internal parameter");
			return;
		}
		
		//	Check internal Parameter
		if (varFaceAd == null){
			qlaUtils.DLog("Invalid internal parameter");
			return;
		}
		
		//	Show
		varFaceAd.show();
		
		//	View
		varShow		= true;
	}
	
	/**
	 * Reports the varShow flag, not what the SDK shows on screen.
	 */
	@Override
	public boolean mIsShowing(){
		
		//	Validation
		if (varFaceAd == null){
			return false;
		}
		
		//	Validation
		if (adId == null){
			return false;
		}

		//	If return
		return varShow;
	}
	
	/**
	 * Reads load state from the SDK, so it stays false until the ad has loaded.
	 */
	@Override
	public boolean mIsAdAvailable(){
		
		//	Validation
		if (varFaceAd == null){
			return false;
		}
		
		//	Validation
		if (adId == null){
			return false;
		}
		
		//	Load
		return varFaceAd.isAdLoaded();
	}

	//	#################################################################
	//	SECTION Inspector Lifecycle
	//	#################################################################
	private void mStartObserverAppLifecycle() {
		
		//	Get Content
		Context iContext = qlaUtils.smGetContext();
		if (iContext==null){
			qlaUtils.ELog("Invalid return of smGetContext();");
			return;
			}
		
		//	Destroy
		qlaAd.smGetEventManager().mStartObserver(qlaAdEvents.OnDestroy, new qlaAdEvents.callbackInterface() {
			
			@Override
			public void onReceiveEvent(Object[] iArgs) {
				// Checks the field because the event can arrive after mUnloadAd has set it to
				// null.
				if (varFaceAd != null) {
					varFaceAd.destroy();
				}
			}
		});
	}
	
	private void mStopObserverAppLifecycle() {
		
		//	Get Content
		Context iContext = qlaUtils.smGetContext();
		if (iContext==null){
			qlaUtils.ELog("Invalid return of smGetContext();");
			return;
		}
		
		//	Stop Listener
		qlaAd.smGetEventManager().mStopObserver(qlaAdEvents.OnDestroy);
	}

	//	#################################################################
	//	SECTION Facebook events
	//	#################################################################
	//	Sent when an ad request loaded an ad.
	private void adViewDidReceiveAd(Ad iAd) {
		
		//	check
		if (adId == null)
		{
			qlaUtils.ELog("Invalid adId");
			// A loaded ad with no adId goes through the failure path, so the delegate gets the
			// "Invalid adId" message.
			adView(iAd, new AdError(-7,"Invalid adId"));
			return ;
		}
		
		//	Check delegate
		if (delegate != null){
			delegate.mOnReceiveAd(this);
		}
	}

	//	Sent when an ad request failed.
	private void adView(Ad iAd, AdError iError) {
		
		//	check
		if (delegate != null)
		{
			// The delegate gets the SDK's error message through the two-argument mOnReceiveAd.
			delegate.mOnReceiveAd(this,iError.getErrorMessage());
		}
	}

	//	#################################################################
	//	SECTION Facebook clicks
	//	#################################################################
	//	Sent when the user clicks on the ad.
	private void adViewDidClick(Ad iAd) {
		
		//	Check delegate
		if (delegate != null){
			delegate.mOnEventAd(this, qlaEvent.qlaEventClick, "FaceInterstitial");
		}
	}

	//	#################################################################
	//	SECTION Facebook Full screen
	//	#################################################################
	//	Sent when the interstitial is dismissed.
	private void adClose(Ad iAd) {
		
		//	Check delegate
		if (delegate != null){
			// This is the only place the delegate is told the interstitial was closed.
			delegate.mOnCloseAd(this);
		}
	}

	//	#################################################################
	//	SECTION Identification
	//	#################################################################
	@Override
	public String mGetId() {
		// Fixed id used to tell this interstitial apart from other ad types.
		return "facebookInterstitial";
	}
}
