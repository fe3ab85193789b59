/*
 * Shows an AdMob banner of AdSize.BANNER inside parentView and reports its events to the delegate.
 * mLoadAd checks its input, builds a hidden AdView, attaches a listener that forwards load,
 * failure and leave-application callbacks, adds the view to parentView, sends the request and
 * registers resume, destroy and pause observers on the shared event manager. mShowAd only switches
 * visibility, so mLoadAd must run first. mUnloadAd undoes the load in reverse order, and the view
 * must be unloaded before another mLoadAd can build a new one.
 */
package com.meltetra.qlibads.adImplements.Admob;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.meltetra.qlibads.qAdDelegate;
import com.meltetra.qlibads.qlaAd;
import com.meltetra.qlibads.qlaAdType;
import com.meltetra.qlibads.qlaEvent;
import com.meltetra.qlibads.qlaUtils;
import com.meltetra.qlibads.util.CGSize;
import com.meltetra.qlibads.util.qlaAdEvents;

public class qlaAdMobSmallBanner extends qlaAd {
	
	/**
	 * Passed to adView when a load succeeds while adId is null, so the delegate gets a failure
	 * message and not a success.
	 */
	private static final int ADID_NOT_FOUND_ERROR = 19083555;
	
	//	#################################################################
	// 	SECTION Variables
	//	#################################################################
	private AdView varAdMob 	= null;
	
	//	#################################################################
	// 	SECTION init
	//	#################################################################
	public qlaAdMobSmallBanner() {
		// The returned instance is discarded; the call is made only for what getInstance does.
		qlaAdMobConfig.getInstance();
	}

	protected qlaAdMobSmallBanner(qAdDelegate iDelegate, ViewGroup iParentView) {
		super(iDelegate, iParentView);
		qlaAdMobConfig.getInstance();
	}

	//	#################################################################
	//	SECTION public Methods
	//	#################################################################
	@Override
	public qlaAdType mGetType() {
		return qlaAdType.qlaAdTypeSmallBanner;
	}

	//	#################################################################
	//	SECTION protected Methods
	//	#################################################################
	@Override
	protected void mInit() {
		super.mInit();
		// Runs after the superclass reset so that mLoadAd's allocation check starts from an empty
		// state.
		varAdMob	= null;
	}
	
	//	#################################################################
	//	SECTION Delegate
	//	#################################################################
	@Override
	public int mLoadAd(String iAdId, CGSize iSize){

		qlaUtils.ILog("loadAdmob");
		
		//	Check superclass
		if (super.mLoadAd(iAdId, iSize)!=0){
			// Return codes: -2 for a superclass refusal, a bad id or no context, 1 when a view
			// already exists, -7 without parentView, and 0 once the request is sent.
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
		if (varAdMob!=null){
			// No second request is made; mUnloadAd has to clear varAdMob before a new id can be
			// loaded.
			return 1;
		}
		
		//	Check
		if (parentView==null){
			qlaUtils.DLog("Invalid internal parameter");
			return -7;
		}
		
		//	Get Context
		Context VlvarContextSelf = qlaUtils.smGetContext();
		if (VlvarContextSelf==null){
			qlaUtils.DLog("Invalid return of smGetContext()");
			return -2;
		}

		//	AdMob Init
		varAdMob = new AdView(VlvarContextSelf);
		// Starts hidden, so nothing appears until mShowAd(true) even after the ad loads.
		varAdMob.setVisibility(View.GONE);
		// mGetAdSize is read here and in mGetSize, so an override changes both together.
		varAdMob.setAdSize(mGetAdSize());
		varAdMob.setAdUnitId(iAdId);

		varAdMob.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded()
			{
				adViewDidReceiveAd();
			}
			@Override
			public void onAdOpened()
			{
			}
			@Override
			public void onAdClosed()
			{
			}
			@Override
			public void onAdFailedToLoad(int errorCode)
			{
				// The raw AdMob code goes through mGetErrorMessage before it reaches the delegate.
				adView(errorCode);
			}
			@Override
			public void onAdLeftApplication()
			{
				adViewWillLeaveApplication();
			}
		});

		// The view is attached before loadAd, and mUnloadAd removes it from the same parentView.
		parentView.addView(varAdMob);

		//	Request
		if (qlaUtils.smGetQlaIsDebug()){
			// In debug builds the MD5 device identifier is registered as a test device for this
			// request only.
			String deviceId		=  qlaUtils.smDeviceUniqueIdentifier(qlaUtils.qlaUtilsHashType.qlaUtilsHashTypeMd5);
			AdRequest adRequest = new AdRequest.Builder() .addTestDevice(deviceId) .build();
			varAdMob.loadAd(adRequest);
		}else{
			AdRequest adRequest = new AdRequest.Builder() .build();
			varAdMob.loadAd(adRequest);
		}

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
		qlaUtils.ILog("unloadAdmob");

		//	check
		if (varAdMob==null){
			return -2;
		}

		//	Remove Listener
		varAdMob.setAdListener(null);

		//	View
		parentView.removeView(varAdMob);
		
		//	Release
		varAdMob.destroy();
		// Clearing the field makes mIsShowing and mIsAdAvailable return false and lets mLoadAd
		// build a new view.
		varAdMob	= null;

		//	Test life
		mStopObserverAppLifecycle();
		
		//	Return
		return 0;
	}

	/**
	 * Does nothing when adId or the view is missing; it never requests an ad, it only changes
	 * visibility.
	 */
	@Override
	public void mShowAd(boolean iShow){

		//	Log
		qlaUtils.DLog("mShowAd:%b",iShow);

		//	Check Input Parameter
		if (adId == null){
			qlaUtils.DLog("Invalid internal parameter");
			return ;
		}

		//	Check internal Parameter
		if (varAdMob == null){
			qlaUtils.DLog("Invalid internal parameter");
			return ;
		}
		
		//	Is Masked
		if (!iShow){
			
			//	Setting View
			varAdMob.setVisibility(View.GONE);
			
			//	Return
			return ;
		}
		
		//	Setting View
		varAdMob.setVisibility(View.VISIBLE);
	}
	
	//	If it is displayed it will return true
	@Override
	public boolean mIsShowing(){
		
		//	Validation
		if (varAdMob==null){
			return false;
		}
		
		//	Validation
		if (adId == null){
			return false;
		}
		
		//	Is masked
		if (varAdMob.getVisibility()!=View.VISIBLE){
			return false;
		}
		
		return true;
	}

	/**
	 * True as soon as the view exists and adId is set, even before onAdLoaded has fired.
	 */
	@Override
	public boolean mIsAdAvailable(){

		//	Validation
		if (varAdMob==null){
			return false;
		}

		//	Validation
		if (adId == null){
			return false;
		}

		return true;
	}

	/**
	 * The screen size result is discarded; with AdSize.BANNER the returned size is 320 by 50.
	 */
	@Override
	public CGSize mGetSize(){
		
		//	Get Screen Size
		qlaUtils.smGetScreenSize();
		
		//	Get Size
		return CGSize.CGSizeMake(mGetAdSize().getWidth(),mGetAdSize().getHeight());
	}
	
	//	#################################################################
	//	SECTION Internal Methods
	//	#################################################################
	protected AdSize mGetAdSize(){
		// Subclasses can override this to give a different AdMob size.
		return AdSize.BANNER;
	}
	
	//	#################################################################
	//	SECTION Inspector Lifecycle
	//	#################################################################
	private void mStartObserverAppLifecycle() {
		
		//	Get Content
		Context iContext = qlaUtils.smGetContext();
		// Without a context no observer is registered, so lifecycle events will not reach the
		// view.
		if (iContext==null){
			qlaUtils.ELog("Invalid return of smGetContext();");
			return;
		}

		//	Restart
		qlaAd.smGetEventManager().mStartObserver(qlaAdEvents.OnResume, new qlaAdEvents.callbackInterface() {

			@Override
			public void onReceiveEvent(Object[] iArgs) {

				//	Resume
				if (varAdMob != null) {
					// Each callback checks the field because it can run after mUnloadAd has set it
					// to null.
					varAdMob.resume();
				}
			}
		});

		//	Destroy
		qlaAd.smGetEventManager().mStartObserver(qlaAdEvents.OnDestroy, new qlaAdEvents.callbackInterface() {

			@Override
			public void onReceiveEvent(Object[] iArgs) {

				//	Destroy
				if (varAdMob != null) {
					varAdMob.destroy();
				}
			}
		});

		//	Pause
		qlaAd.smGetEventManager().mStartObserver(qlaAdEvents.OnPause, new qlaAdEvents.callbackInterface() {
			
			@Override
			public void onReceiveEvent(Object[] iArgs) {
				
				//	Pause
				if (varAdMob != null) {
					varAdMob.pause();
				}
			}
		});
	}
	
	/**
	 * Stops the observers for the same three events that mStartObserverAppLifecycle registered;
	 * with no context nothing is stopped.
	 */
	private void mStopObserverAppLifecycle() {
		
		//	Get Content
		Context iContext = qlaUtils.smGetContext();
		if (iContext==null){
			qlaUtils.ELog("Invalid return of smGetContext();");
			return;
		}
		
		//	Stop Listener
		qlaAd.smGetEventManager().mStopObserver(qlaAdEvents.OnResume);
		qlaAd.smGetEventManager().mStopObserver(qlaAdEvents.OnDestroy);
		qlaAd.smGetEventManager().mStopObserver(qlaAdEvents.OnPause);
	}

	//	#################################################################
	//	SECTION AdMob events
	//	#################################################################
	//	Sent when an ad request loaded an ad.
	private void adViewDidReceiveAd() {
		
		//	check
		if (adId == null){
			// A loaded ad with no adId is reported to the delegate as a failure.
			qlaUtils.ELog("Invalid adId");
			adView(ADID_NOT_FOUND_ERROR);
			return ;
		}
		
		//	Check delegate
		if (delegate != null){
			delegate.mOnReceiveAd(this);
		}
	}

	//	Sent when an ad request failed.
	private void adView(int iError) {
		
		//	check
		if (delegate != null){
			// The two-argument mOnReceiveAd carries the failure message; the one-argument form
			// signals success.
			delegate.mOnReceiveAd(this,mGetErrorMessage(iError));
		}
	}

	//	#################################################################
	//	SECTION AdMob clicks
	//	#################################################################
	//	Sent when the user leaves the application after clicking on an ad.
	private void adViewWillLeaveApplication() {
		
		//	Check delegate
		if (delegate != null){
			// Leaving the application is reported to the delegate as a click.
			delegate.mOnEventAd(this, qlaEvent.qlaEventClick, "AdMobSmallBanner");
		}
	}

	//	#################################################################
	//	SECTION Error messages
	//	#################################################################
	private String mGetErrorMessage(int iError){

		//	Map the AdMob error code to a readable message
		switch (iError){
			// Any code not matched below, including ADID_NOT_FOUND_ERROR, gives "UNKNOWN ERROR".
			case AdRequest.ERROR_CODE_INTERNAL_ERROR:
				return "INTERNAL ERROR";

			case AdRequest.ERROR_CODE_INVALID_REQUEST:
				return "INVALID REQUEST";

			case AdRequest.ERROR_CODE_NETWORK_ERROR:
				return "NETWORK ERROR";

			case AdRequest.ERROR_CODE_NO_FILL:
				return "NO FILL";

			default:
				return "UNKNOWN ERROR";
		}
	}

	@Override
	public String mGetId() {
		// Fixed id used to tell this banner apart from other ad types.
		return "admobSmallBanner";
	}
}
