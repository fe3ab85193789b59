/*
 * Wraps a Facebook ads SDK AdView of fixed 320x50 size as a small-banner qlaAd. mLoadAd creates
 * the AdView, hides it, adds it to parentView and starts the request. Listener callbacks then set
 * availability and notify the delegate. mShowAd toggles visibility, mUnloadAd detaches and
 * destroys the view, and an app OnDestroy observer destroys it if the app ends first.
 */
package com.meltetra.qlibads.adImplements.Face;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.meltetra.qlibads.qlaAd;
import com.meltetra.qlibads.qlaAdType;
import com.meltetra.qlibads.qlaEvent;
import com.meltetra.qlibads.qlaUtils;
import com.meltetra.qlibads.util.CGSize;
import com.meltetra.qlibads.util.qlaAdEvents;

public class qlaFaceSmallBanner extends qlaAd {

    /**
     * Created in mLoadAd and kept until mUnloadAd. Its presence, not a successful load, is what
     * blocks a second load.
     */
    private com.facebook.ads.AdView varFaceAdView;
    /**
     * True after onAdLoaded and false after any error. It counts only while the view and adId
     * exist.
     */
    private boolean varAdAvailable;

    // MARK: - Init

    public qlaFaceSmallBanner() {};

    protected qlaFaceSmallBanner( com.meltetra.qlibads.qAdDelegate delegate, android.view.ViewGroup parent  ) {
        super(delegate, parent);
    }

    @Override
    public qlaAdType mGetType(){
        return qlaAdType.qlaAdTypeSmallBanner;
    }

    @Override
    protected void mInit() {
        super.mInit();

        varFaceAdView = null;
        varAdAvailable = false;
    }

    // MARK: - Main methods

    @Override
    public int mLoadAd( String qlaAdId, CGSize bannerSize ) {
        // Return codes: 0 means the request was issued, 1 means a view already exists, -7 means
        // there is no parent view, and -2 covers a base-class refusal, a bad id or a missing
        // context.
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
        com.facebook.ads.AdSize bestType = mGetAdSize();

        //	Creazione pubblicità
        varFaceAdView = new com.facebook.ads.AdView( ctx , qlaAdId, bestType );
        // Hidden before being added to the parent, so nothing shows until mShowAd(true).
        varFaceAdView.setVisibility( android.view.View.GONE );
        varFaceAdView.setAdListener( new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                adView(ad, adError);
            }

            @Override public void onAdLoaded(Ad ad) {
                adViewDidReceiveAd(ad);
            }

            @Override public void onAdClicked(Ad ad) {
                adViewDidClick(ad);
            }

            @Override public void onLoggingImpression(Ad ad) { }
        } );

        // Add the Ad view into the parent.
        parentView.addView( varFaceAdView );

        //	Setto ID del device per poter effettuare i test
        if ( qlaUtils.smGetQlaIsDebug() ) {
            final String uniqueDeviceID = qlaUtils.smDeviceUniqueIdentifier( qlaUtils.qlaUtilsHashType.qlaUtilsHashTypeSha1 );
            java.util.List<String> list = new java.util.ArrayList<String>();
            list.add( uniqueDeviceID );
            com.facebook.ads.AdSettings.addTestDevices( list );
        }

        // Asynchronous, so the result arrives through the listener.
        varFaceAdView.loadAd();

        //	Avvio ascoltatore di appLifecicleOnDestroy
        mStartObserverAppLifecycle();

        return 0;
    }


    @Override
    public int mUnloadAd() {
        qlaUtils.ILog("unloadFacebook");
        if ( varFaceAdView == null ) {
            return -2;
        }

        // The listener is cleared before removal and destroy so no late callback reaches the
        // delegate.
        varFaceAdView.setAdListener(null);
        parentView.removeView(varFaceAdView);
        varFaceAdView.destroy();

        varFaceAdView = null;

        //	Stoppo ascolo di appLifecicleOnDestroy
        mStopObserverAppLifecycle();

        // No close event is sent to the delegate on unload.
        return 0;
    }

    @Override
    public void mShowAd(final boolean shouldShow) {
        if(adId == null){
            qlaUtils.DLog(  "Invalid internal parameter" );
            return;
        }
        if( varFaceAdView == null ){
            qlaUtils.DLog(  "Invalid internal parameter" );
            return;
        }

        //	Mostro o nascondo
        varFaceAdView.setVisibility( shouldShow ? android.view.View.VISIBLE : android.view.View.GONE );

    }

    @Override
    public boolean mIsShowing() {

        if( varFaceAdView == null ){
            return false;
        }

        if( adId == null ){
            return false;
        }

        return  varFaceAdView.getVisibility() == android.view.View.VISIBLE;

    }

    @Override
    public boolean mIsAdAvailable() {

        if( varFaceAdView == null ){
            return false;
        }

        if( adId == null ){
            return false;
        }

        return varAdAvailable ;
    }

    @Override
    public CGSize mGetSize() {

        // Derived from the SDK size. For example, BANNER_320_50 gives CGSizeMake(320, 50). The
        // null check covers an override that returns null.
        com.facebook.ads.AdSize size = mGetAdSize();
        if( size == null ){
            return CGSize.SizeZero;
        }

        return CGSize.CGSizeMake( size.getWidth(), size.getHeight() );
    }

    /**
     * Public and overridable. mLoadAd and mGetSize both read it, so the created view and the
     * reported size always agree.
     */
    public com.facebook.ads.AdSize mGetAdSize() {
        return com.facebook.ads.AdSize.BANNER_320_50;
    }

    // MARK: - Helper methods

    private void mStartObserverAppLifecycle(){

        // The context is only checked. When it is missing, no observer is registered.
        android.content.Context ctx = qlaUtils.smGetContext();

        if( ctx == null ){
            qlaUtils.ELog("Invalid return of smGetContext();");
            return;
        }


        //	Creo listener
        qlaAd.smGetEventManager().mStartObserver(qlaAdEvents.OnDestroy, new qlaAdEvents.callbackInterface() {
            @Override
            public void onReceiveEvent(Object ... Param) {
                // Destroys the view on app OnDestroy but leaves it in the parent and in the field.
                if( varFaceAdView!=null )
                    varFaceAdView.destroy();
            }

        });

    }

    private void mStopObserverAppLifecycle(){

        // When no context is available, the observer stays registered.
        android.content.Context ctx = qlaUtils.smGetContext();

        if( ctx == null ){
            qlaUtils.ELog("Invalid return of smGetContext();");
            return;
        }


        //	Rimuovo listener
        qlaAd.smGetEventManager().mStopObserver( qlaAdEvents.OnDestroy );

    }

    private void adViewDidReceiveAd(Ad ad) {

        // A null adId at arrival turns the success into a failure with code -7.
        if( adId == null ){
            qlaUtils.ELog("Invalid adId");
            adView( ad, new AdError(-7, "Invalid adId") );

            return;
        }

        varAdAvailable = true;

        if( delegate != null ){
            delegate.mOnReceiveAd( this );
        }
    }

    private void adView(Ad ad, AdError er) {
        varAdAvailable = false;

        if(  delegate != null ){
            delegate.mOnReceiveAd( this, er.getErrorMessage() );
        }
    }

    private void adViewDidClick(Ad ad) {
        // Clicks reach the delegate tagged "FaceSmallBanner".
        if( delegate != null )
            delegate.mOnEventAd( this, qlaEvent.qlaEventClick, "FaceSmallBanner" );
    }

    // MARK: - Override

    @Override
    public String mGetId(){
        return "facebookSmallBanner";
    }
}
