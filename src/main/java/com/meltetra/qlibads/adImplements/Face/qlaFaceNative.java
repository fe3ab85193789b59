/*
 * Wraps a Facebook ads SDK NativeAd as a native-type qlaAd. mLoadAd validates the id and state,
 * creates the NativeAd with a listener and starts the request. When the matching ad arrives,
 * inflateAd builds a hidden facebook_native layout inside parentView, and only then is the
 * delegate told through adViewDidReceiveAd. mShowAd toggles that layout's visibility and reports a
 * close when a visible ad is hidden, while mUnloadAd detaches and destroys everything. An app
 * OnDestroy observer, started at load, destroys the NativeAd if the app ends while the ad is
 * alive.
 */
package com.meltetra.qlibads.adImplements.Face;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdSettings;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;
import com.meltetra.qlibads.R;
import com.meltetra.qlibads.qlaAd;
import com.meltetra.qlibads.qlaAdType;
import com.meltetra.qlibads.qlaEvent;
import com.meltetra.qlibads.qlaUtils;
import com.meltetra.qlibads.util.CGSize;
import com.meltetra.qlibads.util.qlaAdEvents;

public class qlaFaceNative extends qlaAd {

    /**
     * The current request. It is replaced on each load that gets past the checks, and any earlier
     * one is destroyed first.
     */
    private NativeAd varFaceAd;
    /**
     * Inflated ad layout. It is null until onAdLoaded runs inflateAd, so a non-null value means a
     * loaded ad and makes mLoadAd return 1.
     */
    private View varFaceAdView;
    /**
     * Set true on a successful load and false on any error. It counts only when the view and adId
     * also exist.
     */
    private boolean varAdAvailable;
    /**
     * Size passed to the last mLoadAd that got past the checks. It is SizeZero before that and is
     * returned unchanged by mGetSize.
     */
    private CGSize varSize;

    // MARK: - Init

    public qlaFaceNative() {};

    protected qlaFaceNative( com.meltetra.qlibads.qAdDelegate delegate, android.view.ViewGroup parent  ) {
        super(delegate, parent);
    }

    @Override
    public qlaAdType mGetType() {
        return qlaAdType.qlaAdTypeNative ;
    }

    @Override
    protected void mInit() {
        super.mInit();

        varFaceAd = null;
        varFaceAdView = null;
        varAdAvailable = false;
        varSize = CGSize.SizeZero;
    }

    // MARK: - Main methods

    @Override
    public int mLoadAd( String qlaAdId, CGSize bannerSize ) {
        // Return codes: 0 means the request was issued, 1 means a view already exists, -7 means
        // there is no parent view, and -2 covers a base-class refusal, a null or empty id, or a
        // missing context.
        qlaUtils.ILog("loadFacebook");

        //	Verifico se è possibile caricare l'annuncio
        if ( super.mLoadAd( qlaAdId, bannerSize ) != 0 ) {
            return -2;
        }

        //	Verifico input
        if ( qlaAdId == null ) {
            qlaUtils.DLog("Invalid input");
            return -2;
        }
        if ( 0 == qlaAdId.length() ) {
            qlaUtils.DLog("Invalid input length");
            return -2 ;
        }

        // Verifico se l'annuncio è stato già caricato
        if ( varFaceAdView != null ) {
            return 1 ;
        }

        if ( null == parentView ) {
            qlaUtils.DLog(  "Invalid internal parameter" );
            return -7;
        }

        //	Verifico il contesto
        final android.content.Context ctx = qlaUtils.smGetContext();
        if ( null == ctx ) {
            qlaUtils.DLog(  "Invalid return of smGetContext()" );
            return -2;
        }

        //	Imposto dimensione
        NativeAdView.Type bestType = mGetBestAd( bannerSize );

        //	Creazione pubblicità
        varSize = bannerSize;
        // A pending or failed earlier request is dropped first.
        if ( varFaceAd != null )
            varFaceAd.destroy();
        varFaceAd = new  NativeAd( ctx , qlaAdId );
        varFaceAd.setAdListener( new NativeAdListener() {
            @Override
            public void onError(Ad ad, final AdError adError)  {
                // Any error, even from a stale ad, reaches the delegate as a failure and clears
                // availability.
                adView( ad, adError  );
            }

            @Override
            public void onAdLoaded(Ad ad)  {
                // Only callbacks for the current NativeAd build the view. The view is inflated
                // before the delegate hears of it, so mShowAd works from inside mOnReceiveAd.
                if ( varFaceAd!= null && varFaceAd == ad ) {
                    inflateAd( ctx );
                    adViewDidReceiveAd( ad );
                } else
                    qlaUtils.DLog(  "Invalid received ad!)" );
            }

            @Override public void onAdClicked(Ad ad) {
                adViewDidClick( ad );
            }

            @Override public void onLoggingImpression(Ad ad) { }

            @Override public void onMediaDownloaded(Ad ad) { }
        });

        //	Setto ID del device per poter effettuare i test
        if ( qlaUtils.smGetQlaIsDebug() ) {
            // In debug builds this device's identifier, hashed with the SHA-1 hash type, is
            // registered as an SDK test device.
            final String uniqueDeviceID = qlaUtils.smDeviceUniqueIdentifier( qlaUtils.qlaUtilsHashType.qlaUtilsHashTypeSha1 );
            java.util.List<String> list = new java.util.ArrayList<String>();
            list.add( uniqueDeviceID );
            AdSettings.addTestDevices( list );
        }

        // The request is asynchronous, and its outcome comes later through the listener above.
        varFaceAd.loadAd();

        //	Avvio ascoltatore di appLifecicleOnDestroy
        mStartObserverAppLifecycle();

        // 0 only means the request was issued. Success or failure reaches the delegate through
        // mOnReceiveAd.
        return 0;
    }


    @Override
    public int mUnloadAd() {
        qlaUtils.ILog("unloadFacebook");
        // A request still pending has no view yet, so the call returns -2 and leaves the NativeAd
        // and its observer running.
        if ( varFaceAdView == null ) {
            return -2;
        }

        // The listener is cleared before teardown so no callback reaches the delegate after
        // unload.
        varFaceAd.setAdListener(null);
        parentView.removeView( varFaceAdView );

        varFaceAd.destroy();
        varFaceAdView = null;

        //	Stoppo ascolo di appLifecicleOnDestroy
        mStopObserverAppLifecycle();
        // The delegate hears a close on every successful unload, whether or not the ad was
        // visible.
        mClose();

        return 0;
    }

    @Override
    public void mShowAd(final boolean shouldShow) {
        // Both checks quietly ignore calls made before an ad has been inflated.
        if(adId == null){
            qlaUtils.DLog(  "Invalid internal parameter" );
            return;
        }
        if( varFaceAdView == null ){
            qlaUtils.DLog(  "Invalid internal parameter" );
            return;
        }

        // Visibility is read before the change, so a close is reported only on a visible-to-hidden
        // transition. For example, two mShowAd(false) calls after showing send one mOnCloseAd.
        boolean old = mIsShowing();

        //	Mostro o nascondo
        varFaceAdView.setVisibility( shouldShow ? View.VISIBLE : View.GONE );

        if( old && !shouldShow ){
            mClose();
        }
    }

    @Override
    public boolean mIsShowing() {

        if( varFaceAdView == null ){
            return false;
        }

        if( adId == null ){
            return false;
        }

        return  varFaceAdView.getVisibility() == View.VISIBLE;

    }

    private void mClose(){

        if(  delegate != null ){
            delegate.mOnCloseAd( this );
        }

    }

    @Override
    public boolean mIsAdAvailable() {

        if( varFaceAdView == null ){
            return false;
        }

        if( adId == null ){
            return false;
        }

        return  varAdAvailable;
    }

    @Override
    public CGSize mGetSize() {

        return  varSize;

    }

    // MARK: - Private methods

    private NativeAdView.Type mGetBestAd( final CGSize requiredSize ) {

        // Heights below 400 map to HEIGHT_300 and all others to HEIGHT_400. For example, 250 gives
        // HEIGHT_300 and 400 gives HEIGHT_400.
        if( requiredSize.height < 400 )
            return NativeAdView.Type.HEIGHT_300;
        else
            return NativeAdView.Type.HEIGHT_400;
    }

    /**
     * Called from onAdLoaded for the current ad. Earlier view registrations are dropped before the
     * new layout is wired to the ad.
     */
    private void inflateAd(final android.content.Context context) {

        // Create native UI using the ad metadata.

        varFaceAd.unregisterView();

        // Add the Ad view into the ad container.
        LayoutInflater inflator = (LayoutInflater)context.getSystemService( android.content.Context.LAYOUT_INFLATER_SERVICE);
        // Returning here leaves varFaceAdView null, so mShowAd, mIsShowing and mIsAdAvailable
        // treat the ad as absent.
        if( inflator == null ){
            qlaUtils.DLog(  "Invalid return of getSystemService( LAYOUT_INFLATER_SERVICE )" );
            return;
        }
        // Inflated on its own, then added, so varFaceAdView is the ad layout and not parentView.
        varFaceAdView = inflator.inflate(R.layout.facebook_native, parentView, false);
        parentView.addView(varFaceAdView);

        // Add the AdChoices icon
        LinearLayout adChoicesContainer =   varFaceAdView.findViewById(R.id.ad_choices_container);
        // Inserted at index 0 so the AdChoices icon comes before anything else in its container.
        final AdChoicesView adChoicesView = new AdChoicesView( context, varFaceAd, true);
        adChoicesContainer.addView(adChoicesView, 0);

        // Create native UI using the ad metadata.
        AdIconView nativeAdIcon = (AdIconView) varFaceAdView.findViewById( R.id.native_ad_icon );
        TextView nativeAdTitle =    varFaceAdView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia =   varFaceAdView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext =    varFaceAdView.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody =     varFaceAdView.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel =   varFaceAdView.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = (Button) varFaceAdView.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdTitle.setText(varFaceAd.getAdvertiserName());
        nativeAdBody.setText(varFaceAd.getAdBodyText());
        nativeAdSocialContext.setText(varFaceAd.getAdSocialContext());
        // INVISIBLE rather than GONE keeps the button's space in the layout when there is no call
        // to action.
        nativeAdCallToAction.setVisibility(varFaceAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(varFaceAd.getAdCallToAction());
        sponsoredLabel.setText(varFaceAd.getSponsoredTranslation());

        // Register the Title and CTA button to listen for clicks.
        java.util.List<View> clickableViews = new java.util.ArrayList<View>();
        // Only the title and call-to-action button are listed as clickable. The media and icon
        // views are passed separately for the ad to fill.
        clickableViews.add(nativeAdTitle ); clickableViews.add( nativeAdCallToAction );
        varFaceAd.registerViewForInteraction( varFaceAdView, nativeAdMedia, nativeAdIcon, clickableViews );

        // Starts hidden so nothing appears until the delegate calls mShowAd(true).
        varFaceAdView.setVisibility( View.GONE );
    }

    // MARK: - Helper methods

    private void mStartObserverAppLifecycle(){

        //	Creo listener
        qlaAd.smGetEventManager().mStartObserver(qlaAdEvents.OnDestroy, new qlaAdEvents.callbackInterface() {
            // Destroys only the NativeAd on app OnDestroy. The layout, fields and delegate are
            // left untouched.
            @Override
            public void onReceiveEvent( Object ... Param ) {
                if( varFaceAd !=null )
                    varFaceAd.destroy();
            }

        });

    }

    /**
     * Removes the OnDestroy observer by event key. It is called only from mUnloadAd.
     */
    private void mStopObserverAppLifecycle(){

        //	Rimuovo listener
        qlaAd.smGetEventManager().mStopObserver( qlaAdEvents.OnDestroy );

    }


    private void adViewDidReceiveAd(Ad ad) {

        // If adId is null when the ad arrives, the load is reported as a failure with code -7
        // instead of a success.
        if( adId == null ){
            qlaUtils.ELog("Invalid adId");
            adView( ad, new AdError(-7, "Invalid adId") );

            return;
        }

        varAdAvailable = true;

        if( delegate != null )
            delegate.mOnReceiveAd( this );
    }

    /**
     * Shared failure path for SDK errors and for the adId check. The delegate gets the error
     * message text.
     */
    private void adView(Ad ad, AdError er) {
        varAdAvailable = false;

        if(  delegate != null ){
            delegate.mOnReceiveAd( this, er.getErrorMessage() );
        }
    }

    private void adViewDidClick(Ad ad) {
        // Clicks on the registered title or button reach the delegate tagged "FaceNative".
        if( delegate != null )
            delegate.mOnEventAd( this, qlaEvent.qlaEventClick, "FaceNative" );
    }

    // MARK: - Override

    @Override
    public String mGetId(){
        return "facebookNative";
    }
}
