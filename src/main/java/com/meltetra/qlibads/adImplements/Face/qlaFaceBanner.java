package com.meltetra.qlibads.adImplements.Face;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.meltetra.qlibads.qAdDelegate;
import com.meltetra.qlibads.qlaAd;
import com.meltetra.qlibads.qlaAdType;
import com.meltetra.qlibads.qlaEvent;
import com.meltetra.qlibads.qlaUtils;
import com.meltetra.qlibads.util.CGSize;
import com.meltetra.qlibads.util.qlaAdEvents;

import java.util.ArrayList;
import java.util.List;

/**
 * Facebook banner shown inside parentView. Unlike the AdMob banner, it tracks load state in
 * varAdAvailable and destroys the view on unload.
 */
public class qlaFaceBanner extends qlaAd {
	
	//	#################################################################
	//	SECTION Variables
	//	#################################################################
	private boolean				varAdAvailable;
	private AdView				varFaceAdView;
	
	//	#################################################################
	//	SECTION init
	//	#################################################################
	public qlaFaceBanner() {
	}

	protected qlaFaceBanner(qAdDelegate iDelegate, ViewGroup iParentView) {
		super(iDelegate, iParentView);
	}
	
	//	#################################################################
	//	SECTION Delegate
	//	#################################################################
	//-----------------------------------------------------------------------------------------------------------------
	// Type
	@Override
	public qlaAdType mGetType() {
		return qlaAdType.qlaAdTypeBanner;
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Init option
	@Override
	protected void mInit() {
		super.mInit();
		varFaceAdView 	= null;
		// varAdAvailable stays false until onAdLoaded, and onError resets it.
		varAdAvailable	= false;
	}

	//-----------------------------------------------------------------------------------------------------------------
	//	Events Methods
	@Override
	public int mLoadAd(String iAdId, CGSize iSize){
		
		//	Log
		qlaUtils.ILog("loadFacebook");
		
		//	Check superclass
		if (super.mLoadAd(iAdId, iSize)!=0){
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
		if (varFaceAdView!=null){
			// 1 means a view already exists, and no new request is made.
			return 1;
		}
		
		//	Check
		if (parentView==null){
			qlaUtils.DLog("Invalid internal parameter");
			// -7 is reported only for a missing parent. Every other failure returns -2.
			return -7;
		}
		
		//	Get Context
		Context VlvarContextSelf = qlaUtils.smGetContext();
		if (VlvarContextSelf==null){
			qlaUtils.DLog("Invalid return of smGetContext()");
			return -2;
		}
		
		//	Facebook AdView Init
		varFaceAdView = new AdView(VlvarContextSelf, iAdId, mGetAdSize());
		// The view stays hidden until mShowAd(true), even once loaded.
		varFaceAdView.setVisibility(View.GONE);
		
		//	Listener
		varFaceAdView.setAdListener(new AdListener() {
			
			@Override
			public void onLoggingImpression(Ad iAd) {		
			}
			
			@Override
			public void onAdLoaded(Ad iAd){
				adViewDidReceiveAd(iAd);
			}
			
			@Override
			public void onAdClicked(Ad iAd)
			{
				adViewDidClick(iAd);
			}
			
			@Override
			public void onError(Ad ad, AdError error) {
				adView(ad,error);
			}
		});
		
		//	View
		parentView.addView(varFaceAdView);
		
		//	Is debug
		if (qlaUtils.smGetQlaIsDebug()){
			// Debug builds register this device by its SHA1 identifier, not the MD5 one used for
			// AdMob.
			String VlvarSHA1 			= qlaUtils.smDeviceUniqueIdentifier(qlaUtils.qlaUtilsHashType.qlaUtilsHashTypeSha1);
			List<String> VlDevices		= new ArrayList<String>();
			VlDevices.add(VlvarSHA1);
			// AdSettings is static, so this applies to every Facebook ad in the process.
			AdSettings.addTestDevices(VlDevices);
		}
		
		//	Load
		varFaceAdView.loadAd();
		
		//	View Life Test
		mStartObserverAppLifecycle();
		
		//	Return
		return 0;
	}
	
	/**
	 * Returns -2 when nothing is loaded. The listener is cleared, the view removed, then
	 * destroyed, so no callback reaches the delegate afterwards. mIsAdAvailable returns false after
	 * this because the view is null.
	 */
	@Override
	public int mUnloadAd(){
		
		//	Log
		qlaUtils.ILog("unloadFacebook");
		
		//	check
		if (varFaceAdView==null){
			return -2;
		}
		
		//	Remove Listener
		varFaceAdView.setAdListener(null);
				
		//	View
		parentView.removeView(varFaceAdView);
		
		//	Finish
		varFaceAdView.destroy();
		
		//	Release
		varFaceAdView	= null;
		varAdAvailable	= false;
		
		//	Test life
		mStopObserverAppLifecycle();
		
		//	Return
		return 0;
	}

	/**
	 * Does nothing while adId or the view is null.
	 */
	@Override
	public void mShowAd(boolean iShow) {

		//	Check Input Parameter
		if (adId == null){
			qlaUtils.DLog("Invalid internal parameter");
			return;
		}
		
		//	Check internal Parameter
		if (varFaceAdView == null){
			qlaUtils.DLog("Invalid internal parameter");
			return;
		}
		
		//	Is Masked
		if (!iShow){
			
			//	Setting View
			varFaceAdView.setVisibility(View.GONE);
			
			//	Return
			return ;
		}
		
		//	Setting View
		varFaceAdView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public boolean mIsShowing(){
		
		//	Validation
		if (varFaceAdView == null){
			return false;
		}
		
		//	Validation
		if (adId == null){
			return false;
		}
		
		//	Is masked
		if (varFaceAdView.getVisibility()!=View.VISIBLE){
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns true only between onAdLoaded and the next onError.
	 */
	@Override
	public boolean mIsAdAvailable(){
		
		//	Check
		if (varFaceAdView == null){
			return false;
		}
		
		//	Check
		if (adId == null){
			return false;
		}

		//	return
		return varAdAvailable;
	}

	@Override
	public CGSize mGetSize(){
		
		//	Get Banner Size
		AdSize iAdSize = mGetAdSize();
		
		//	Validation
		if (iAdSize==null){
			// Fallback in case an override of mGetAdSize returns null.
			return CGSize.SizeZero;
		}
		
		//	Get Size
		return CGSize.CGSizeMake(iAdSize.getWidth(),iAdSize.getHeight());
	}
	
	//	#################################################################
	//	SECTION Public Internal  Methods
	//	#################################################################
	public AdSize mGetAdSize(){
		// Tablets get a banner 90 high, phones one 50 high.
		return ((qlaUtils.smIsTablet())?AdSize.BANNER_HEIGHT_90:AdSize.BANNER_HEIGHT_50);
	}

	//	#################################################################
	//	SECTION Inspector Lifecycle
	//	#################################################################
	private void mStartObserverAppLifecycle() {
		
		//	Get Content
		Context iContext = qlaUtils.smGetContext();
		// Without a context no destroy observer is registered.
		if (iContext==null){
			qlaUtils.ELog("Invalid return of smGetContext();");
			return;
		}
		
		//	Destroy
		qlaAd.smGetEventManager().mStartObserver(qlaAdEvents.OnDestroy, new qlaAdEvents.callbackInterface() {
			
			@Override
			public void onReceiveEvent(Object[] iArgs) {
				
				//	Destroy
				if (varFaceAdView != null) {
					// The field is rechecked because the event may arrive after mUnloadAd.
					varFaceAdView.destroy();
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
		if (adId == null){
			qlaUtils.ELog("Invalid adId");
			// Routed to the failure path so varAdAvailable stays false and the delegate is told of
			// an error, not success.
			adView(iAd, new AdError(-7,"Invalid adId"));
			return ;
		}
		
		//	Data
		varAdAvailable	= true;
		
		//	Check delegate
		if (delegate != null){
			delegate.mOnReceiveAd(this);
		}
	}

	//	Sent when an ad request failed.
	private void adView(Ad iAd, AdError iError) {
		
		//	Data
		varAdAvailable	= false;
		
		//	check
		if (delegate != null){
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
			delegate.mOnEventAd(this, qlaEvent.qlaEventClick, "FaceBanner");
		}
	}
	
	//	#################################################################
	//	SECTION Identification
	//	#################################################################
	@Override
	public String mGetId() {
		return "facebookBanner";
	}
}
