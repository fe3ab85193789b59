package com.meltetra.qlibads.adHouse;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltetra.qlibads.qlaCripto;
import com.meltetra.qlibads.qlaFileDownloader;
import com.meltetra.qlibads.qlaFileDownloader2;
import com.meltetra.qlibads.qlaFileZipManager;
import com.meltetra.qlibads.qlaUtils;

import java.util.List;

/**
 * Fetches an ad archive and its signature through qlaFileDownloader2, verifies the archive and
 * unzips it into documentsPath + "/Ads/"; a bundled, language-specific archive can be unzipped
 * there once as a default.
 */
public class qlaAdHouseZipManager implements qlaFileDownloader.qlaFileDownloaderDelegate{
	// --------------------------------------
	// DEFINES
	// --------------------------------------
	//
	private final static int ADHOUSE_NO_PROCESS_DOWNLOAD	= -1;
	private final static int ADHOUSE_DO_NOTHING 			= 0;
	private final static int ADHOUSE_PROCESS_DOWNLOAD 		= 1;
	private final static String ADHOUSE_FIRST_ENTRY_STO 		= "QLA_FRIST_ENTRY_STO_";
	/**
	 * Distinguishes the zip download from the signature download when qlaFDEnded is called.
	 */
	private final static int ADHOUSE_CONNECTION_ID 			= 10015444;
	private final static int ADHOUSE_SIG_CONNECTION_ID 		= 10015445;
	private final static String ADHOUSE_DOWNLOADS_FOLDER 	= "/Downloads/";
	 // --------------------------------------
	// Properties
	// --------------------------------------
    private qlaAdHouseZipManagerDelelegate 	delegate;
    private qlaFileDownloader2 				varZipFile 				= new qlaFileDownloader2(); /**<QLA - Zip File downloader */
    private String 							varUrl 					= null; /**<QLA - Url of the zip */
    private boolean							varProcessingDownload	= false;
    public String 							defaultLanguage 		= qlaUtils.smGetSystemLanguage(); /**<QLA - This property sets the default language of the promotionals */;
    public List<String>  					suportedLanguages		= null; /**<QLA - This property sets the langages that should be fired from the server.  If the system language doesn't math with any of the suported languages the default language is used for downloading the promotional.  If nil, the default language is used to download promotionals*/
	private String							varZipFileName			= "ads.zip";
	 // --------------------------------------
	// Initializers
	// --------------------------------------
	/////////////////////////////////////////////////////////////////////
	// Method: qlaAdHouseZipManager
	// Description: Class initializer
	// Parameters: Delegate
	// Return: instance
	/////////////////////////////////////////////////////////////////////
	public qlaAdHouseZipManager(qlaAdHouseZipManagerDelelegate	vDelegate)
	{
		//QLAD
		delegate	= vDelegate;
	}
	 // --------------------------------------
	//	Public
	// --------------------------------------
	//START OF CORE
	//---------------
	/////////////////////////////////////////////////////////////////////
	// Method: downloadZipWith
	// Description: Load interface from url
	// Parameters: url and vFileName 
	// Return: bool
	/////////////////////////////////////////////////////////////////////
	public boolean downloadZipWith(String varUrl,String vFileName)
	{
		//QLAV
		boolean	returnValue=false;
		//REGION Validate input
        {
            if(null==varUrl)
            {
                qlaUtils.DLog ("Invalid input");
                return false;
            }
            // Empty strings are rejected as well as null.
            if(!(1<=varUrl.length()))
            {
                qlaUtils.DLog ("Invalid input");
                return false;
            }
            if(null==vFileName)
            {
                qlaUtils.DLog ("Invalid input");
                return false;
            }
            if(!(1<=vFileName.length()))
            {
                qlaUtils.DLog ("Invalid input");
                return false;
            }
            
        }
		//ENDREGION
        //REGION Take internal paarametes
        {
        	// The parameter shadows the field, so "this." is needed to store the localized URL.
        	this.varUrl=getLocalizedUrlWith(varUrl);
        	// The field is read again by the download callbacks, so calling this or
        	// loadDefaultZipFileWith again before they run changes the names they use.
        	varZipFileName=vFileName;
        }
        //ENDREGION
        //REGION Try to load default ad
        {
        	// The return value reflects only the bundled default; the outcome of the download is
        	// reported later through the delegate.
        	returnValue=loadDefaultZipFile();
        }
        //ENDREGION
        //REGION Start downloading
        {
        	// The download always starts, even if the bundled default failed to load.
        	downloadZipFile();
        }
        //ENDREGION
        //REGION Return value
        {
        	return returnValue;
        }
        //ENDREGION
	}
	//ENDOF CORE
	//---------------
	//START OF HELPER
	//---------------
	/////////////////////////////////////////////////////////////////////
	// Method: loadDefaultZipFileWith
	// Description: Load bundle zip file
	// Parameters: vFileName
	// Return: none
	/////////////////////////////////////////////////////////////////////
	public void loadDefaultZipFileWith(String vFileName)
	{
		//REGION Validate input
        {
            // An empty name is not rejected here; loadDefaultZipFile refuses it and only logs.
            if(null==vFileName)
            {
                qlaUtils.DLog ("Invalid input");
                return;
            }
    
        }
		//ENDREGION
		//REGION Take internal paarametes
		{
			varZipFileName=vFileName;
		}
		//ENDREGION
		//REGION TryTo load default file
		{
			loadDefaultZipFile();
		}
		//ENDREGION
	}

	
	/////////////////////////////////////////////////////////////////////
	// Method: processingDownload
	// Description:  Return processing download. 
	// Parameters: none
	// Return: processing status
	/////////////////////////////////////////////////////////////////////
	public boolean processingDownload()
	{
		// True only during the unzip step of a downloaded archive.
		return varProcessingDownload;
	}
	
	//ENDOF HELPER
	//---------------
	// --------------------------------------
	// Private
	// --------------------------------------
	
	/////////////////////////////////////////////////////////////////////
	// Method: getLocalizedSuffix
	// Description: Language suffix, the system language if supported, otherwise the default language
	// Parameters: none
	// Return: language suffix
	/////////////////////////////////////////////////////////////////////
	private String getLocalizedSuffix()
	{
				// (1) Try to get the system language 
					String systemLanguage	= qlaUtils.smGetSystemLanguage();
					// A null suffix makes the URL stay unlocalized and makes the bundled default
					// fail to load.
					if(null==systemLanguage)
					{
						qlaUtils.DLog ("Bad return of smGetSystemLanguage()");
						return null;
					}
					else 
					{
						// REGION Fire from system language 
							if(null!=suportedLanguages)
							{
								// Matching is exact and case-sensitive through compareTo; entries
								// that are not Strings are skipped.
								for (Object object : suportedLanguages) 
								{
									if(object instanceof String)
									{
										String tmpString=(String)object;
										if(0==tmpString.compareTo(systemLanguage))
										{
											return systemLanguage;
										}
									}
								}
							}
						// ENDER
						
						// REGION Fire out of the default language
							if(null!=defaultLanguage){return defaultLanguage;}
							else{return qlaUtils.smGetSystemLanguage();}
						// ENDER
					}		
	}
	
	
	/////////////////////////////////////////////////////////////////////
	// Method: LocalizedUrlWith
	// Description: UseLocalizedUrl 
	// Parameters: url
	// Return: localized url
	/////////////////////////////////////////////////////////////////////
	private String getLocalizedUrlWith(String url)
	{
		//REGION Validate Input
        {
            if(null==url)
            {
                qlaUtils.DLog ("Invalid input");
                return null;
            }
        }
		//ENDREGION
        //REGION  Take System properties
        {
        	String languageSuffix=getLocalizedSuffix();
	    	// Without a suffix the URL is used unchanged.
	    	if(null==languageSuffix)
	    	{
                qlaUtils.DLog ("Invalid internal parameter");
                return url;
	    	}
	    	else {/*Process*/}
	    	//REGION Process
	    	{
	    		// Every ".zip" in the URL is rewritten, e.g. "ads.zip" with suffix "en" becomes
	    		// "ads_en.zip". The local file name is not localized, so the download is still
	    		// saved under the name the caller gave.
	    		return url.replace(".zip",String.format("_%s.zip",languageSuffix));
	    	}
	    	//ENDREGION
        }
        //ENDREGION
	}
	
	
	
	/////////////////////////////////////////////////////////////////////
	// Method: loadDefaultZipFile 
	// Description: Load Default Zip From Bundle
	// Parameters: 
	// Return: bool
	/////////////////////////////////////////////////////////////////////
	private	boolean	loadDefaultZipFile()
	{
		//REGION Validate internal entry
		{
			if(null==varZipFileName)
			{
                qlaUtils.DLog ("Invalid internal parameter");
                return false;
			}
			else if(0== varZipFileName.length())
			{
                qlaUtils.DLog ("Invalid internal parameter");
                return false;
			}
			else if(!isFirstEntryFor(varZipFileName))
			{
                qlaUtils.DLog ("the default ad already loaded.");
                return true;
			}
			else{/*process*/}
		}
		//ENDREGION
		//REGION Take the lenguage
		String	bundlePath= qlaUtils.smGetBundleFilesPath();
		if(null==bundlePath)
		{
            qlaUtils.DLog ("Bad return of smGetBundleFilesPath()");
            return false;
		}
		String	documentsPath= qlaUtils.smGetDocumentsFilesPath();
		if(null==documentsPath)
		{
            qlaUtils.DLog ("Bad return of smGetDocumentsFilesPath()");
            return false;
		}
		String	languageSuffix=getLocalizedSuffix();
		if(null==languageSuffix)
		{
            qlaUtils.DLog ("Bad return of getLocalizedSuffix()");
            return false;
		}
		else{/*Process*/}
		//ENDREGION
		//REGION Loading default ad
		{
			
			// Every ".zip" in the name is removed, not only the trailing one, so the name should
			// contain it once.
			String tmpZipFileName=varZipFileName.replace(".zip","");
			if(null==tmpZipFileName)
			{
                qlaUtils.DLog ("Invalid internal allocation");
                return false;
			}
			else{/*Process*/}
			// The bundled archive is located by name and language, not by URL: "ads.zip" with
			// suffix "en" becomes bundlePath + "ads_en.zip", and the signature is expected beside
			// it as "ads_en.sig".
			String tmpZipPath=String.format("%s%s_%s.zip",bundlePath,tmpZipFileName,languageSuffix);
			if(null==tmpZipPath)
			{
                qlaUtils.DLog ("Invalid internal allocation");
                return false;
			}
			else{/*Process*/}
			String tmpSigPath=tmpZipPath.replace(".zip",".sig");
			if(null==tmpSigPath)
			{
                qlaUtils.DLog ("Invalid internal allocation");
                return false;
			}
			else{/*Process*/}
			String tmpDocumentsFolder=documentsPath + "/Ads/";
			if(null==tmpDocumentsFolder)
			{
                qlaUtils.DLog ("Invalid internal parameter");
                return false;
			}
			else{/*Process*/}
			//REGION Start unziping default promotional
			{
				// -----------------------------------
				// Checking zip 
				//------------------------------------
				if(!qlaUtils.smCheckIfFileExistsAtPath(tmpZipPath))
				{
                     qlaUtils.ELog("Default zip file (%s) doesn't exist. Is it inside app bundle?",tmpZipPath);
                     return false;
				}
				else if(!qlaUtils.smCheckFileExtension(tmpZipPath,"zip"))
				{
                   qlaUtils.DLog ("Invalid internal parameter");
                   return false;
				}
				else{/*Process*/}
				//ENDREGION
				//REGION Check plist signature
				{
					if(!qlaUtils.smCheckIfFileExistsAtPath(tmpSigPath))
					{
		                qlaUtils.ELog("Default sig file doesn't exist. Is it inside app bundle?");
		                return false;
					}
					else{/*Proces*/}
					//REGION check plist sig
					{
						// Only the zip path is passed in; the signature file found above sits next
						// to it with the same base name.
						if(!qlaCripto.smCheckFileSig(tmpZipPath))
						{
			                qlaUtils.ELog("I couldn't verify the plist signature.");
			                return false;
						}
						else{/*Proces*/}
					}
					//ENDREGION
				}
				//ENDREGION
				//REGION UnZip files
				{
					if(0 != qlaFileZipManager.smUnzipFile(tmpZipPath, tmpDocumentsFolder))
					{
		                qlaUtils.ELog("I couldn't unzip the bundle file (%s).",tmpZipPath);
		                return false;
					}
					else{/*Proces*/}
				}
				//ENDREGION
			}
			//ENDREGION
			//REGION Register fristy entry
			{
				// The flag is saved only after a successful unzip; if saving fails the method
				// still returns true, and the bundled archive is unzipped again on the next call.
				if(!saveFirstEntryFor(varZipFileName))
				{
	                qlaUtils.ELog("I had problems saving fristy entry.");
				}
				else{/**/}
			}
			//ENDREGION
		}
		//ENDREGION
		return true;
	}
	
	/////////////////////////////////////////////////////////////////////
	// Method: downloadZipFile
	// Description: Start anallow to handle the file zip
	// Parameters: 
	// Return: none
	/////////////////////////////////////////////////////////////////////
	private void downloadZipFile()
	{
		//REGION Validate internal parameters
        {
            if(null==varUrl)
            {
                qlaUtils.DLog ("Invalid internal parameter");
                onDownloadZipError(String.format("Invalid url (%s)",varUrl));
                return;
            }
            else if(null==varZipFileName)
            {
                qlaUtils.DLog ("Invalid internal parameter");
                onDownloadZipError("Invalid zipFileName");
                return;
            }
            else if(1>varZipFileName.length())
            {
                qlaUtils.DLog ("Invalid internal parameter");
                onDownloadZipError(String.format("Invalid zipFileName (%s)",varZipFileName));
                return;
            }
            else{/*Process*/}
        }
        //ENDREGION
        //REGION Get needed parameters
        {
            String documentsPath=qlaUtils.smGetDocumentsFilesPath();
            if(null==documentsPath){
               qlaUtils.DLog ("Bad return of smGetDocumentsFilesPath()"); 
                onDownloadZipError(String.format("Invalid documents files path (%s)",documentsPath));
                return;
            }
            else{/**/}
            // The download folder is documentsPath + "/Downloads/Tmp", which must match the paths
            // rebuilt in onDownloadZip and onDownloadZipSig.
            String zipFileFolder=String.format("%s%sTmp", documentsPath,ADHOUSE_DOWNLOADS_FOLDER);
            if(null==zipFileFolder)
                {
                   qlaUtils.DLog ("Invalid internal parameter");
                   return;
                }
                else{/*Process*/}
            {
                // REGION Download zip 
                	varZipFile.downloadFileFromURL(varUrl, zipFileFolder, varZipFileName, ADHOUSE_CONNECTION_ID, this);
                // ENDREGION
            }
            
            }
        //ENDREGION
	}
	
	
	//START OF FRISTY ENTRIES
	
	
	
	/////////////////////////////////////////////////////////////////////
	// Method: saveFirstEntryFor
	// Description: Save in local storage that this variableWas loaded for the first time
	// Parameters: adId
	// Return: save status
	/////////////////////////////////////////////////////////////////////
	private boolean saveFirstEntryFor(String adId)
	{
		//QLAV
		String id=null;
		//REGION Validate input
		{
			if(null==adId)
			{
                qlaUtils.ELog("Invalid ad identifier");
                return false;
			}
			
		}
		//ENDREGION
		//REGION Take parameters
		{
			// The same string names both the preferences file and the key inside it, e.g.
			// "QLA_FRIST_ENTRY_STO_ads.zip".
			id=String.format("%s%s",ADHOUSE_FIRST_ENTRY_STO,adId);
			if(null==id)
			{
				return false;
			}
		}
		//ENDREGION
		{
			//QLAV
			Context context=null;
			//REGION Take the context
			{
				context= qlaUtils.smGetContext();
				if(null==context)
				{
	                qlaUtils.ELog("Invalid return of smGetContext();");
	                return false;
				}
				
			}
			//ENDREGION
			//REGION Save fristy entry
			{
				SharedPreferences.Editor editor = context.getSharedPreferences(id,Context.MODE_PRIVATE).edit();
				if(null==editor)
				{
	                qlaUtils.DLog ("Invalid internal paramater");
	                return false;
				}
				else{/*Process*/}
				//Attempt writting
				{
					// False marks the entry as already loaded; isFirstEntryFor treats a missing
					// key as a first entry.
					editor.putBoolean(id, false);
					return editor.commit();
				}
			}
			//ENDREGION
		}
	}
	
	
	/////////////////////////////////////////////////////////////////////
	// Method: isFirstEntryFor
	// Description: Verify if this promotional was loaded in the past
	// Parameters: adId
	// Return: promotional status
	/////////////////////////////////////////////////////////////////////
	private boolean isFirstEntryFor(String adId)
	{
		//QLAV
		String id=null;
		//REGION Validate input
		{
			// REGION Validate
			{
				if(null==adId)
				{
	                qlaUtils.ELog("Invalid ad identifier");
	                return true;
				}
			}
			// ENDREGION
			//REGION Take parameters
			{
				id=String.format("%s%s",ADHOUSE_FIRST_ENTRY_STO,adId);
				if(null==id)
				{
					return true;
				}
				
			}
			//ENDREGION
		}
		//ENDREGION
		{
			//QLAV
			Context context=null;
			//REGION Take the context
			{
				context= qlaUtils.smGetContext();
				if(null==context)
				{
	                qlaUtils.ELog("Invalid return of smGetContext();");
	                return true;
				}
			}
			//ENDREGION
			//REGION Read fristy entry
			{
				SharedPreferences sharedPreferences = context.getSharedPreferences(id,Context.MODE_PRIVATE);
				if(null==sharedPreferences)
				{
					return true;
				}
				else if(!sharedPreferences.contains(id))
				{
					return true;
				}
				else 
				{
					// The default of true is never reached once contains() has confirmed the key.
					return sharedPreferences.getBoolean(id, true);
				}
			}
			//ENDREGION
		}
	}
	
	
	
	
	//ENDOF FRISTY ENTRIES
	/////////////////////////////////////////////////////////////////////
	// Method: onDownloadZipError
	// Description: notify error
	// Parameters: error
	// Return: none
	/////////////////////////////////////////////////////////////////////
	private void onDownloadZipError(String error)
	{
		//REGION Rese params
		{
			// The processing flag is cleared before notifying, so the delegate sees a consistent
			// state.
			varProcessingDownload=false;
		}
		//ENDREGION
		//REGION Notify
		{
			//REGION Validate delegation
			{
				if(null==delegate)
				{
					return;
				}
			}
			//ENDREGION
			//REGION Send data
			{
				// Every error reaches the delegate prefixed with "Zip Download error:".
				delegate.onReceiveZipError(String.format("Zip Download error:%s", error));
			}
			//ENDREGION
		}
		//ENDREGION
	}
	
	/**
	 * Called after the zip download succeeds; starts the signature download from the matching URL.
	 */
	private void onDownloadZip()
	{
		//REGION Validate internal parameters
        {
            if(null==varUrl)
            {
                qlaUtils.DLog ("Invalid internal parameter");
                onDownloadZipError(String.format("Invalid url (%s)",varUrl));
                return;
            }
            else if(null==varZipFileName)
            {
                qlaUtils.DLog ("Invalid internal parameter");
                onDownloadZipError("Invalid zipFileName");
                return;
            }
            else if(1>varZipFileName.length())
            {
                qlaUtils.DLog ("Invalid internal parameter");
                onDownloadZipError(String.format("Invalid zipFileName (%s)",varZipFileName));
                return;
            }
            else{/*Process*/}
        }
        //ENDREGION
        //REGION Get needed parameters
        {
            String documentsPath=qlaUtils.smGetDocumentsFilesPath();
            if(null==documentsPath){
                qlaUtils.DLog ("Bad return of smGetDocumentsFilesPath()");
                onDownloadZipError(String.format("Invalid documents files path (%s)",documentsPath));
                return;
            }
            else{/**/}
            // The signature URL is derived from the localized URL ("ads_en.zip" to "ads_en.sig"),
            // while the local name comes from the unlocalized file name ("ads.zip" to "ads.sig"),
            // so both files land side by side in the same Tmp folder.
            String DocumentsUrl=varUrl.replace(".zip", ".sig");
           if(null==DocumentsUrl){
                qlaUtils.DLog ("Invalid internal parameter");
                onDownloadZipError(String.format("Invalid documents url (%s)",DocumentsUrl));
                return;
            }
            else{/**/}
            String sig = varZipFileName.replace(".zip", ".sig");
            if(null==sig)
    		{
                 qlaUtils.DLog ("Invalid internal parameter");
                 onDownloadZipError(String.format("Invalid signature file %s",sig));
                 return;
    		}
    		else{/*Process*/}
            String zipFileFolder=String.format("%s%sTmp", documentsPath,ADHOUSE_DOWNLOADS_FOLDER);
            if(null==zipFileFolder){
                   qlaUtils.DLog ("Invalid internal parameter");
                   return;
            }
            else
            {
            	// REGION Download zip 
            	{
            		// This second download reports back through qlaFDEnded under the signature ID,
            		// which then leads to verification and unzipping.
            		varZipFile.downloadFileFromURL(DocumentsUrl, zipFileFolder, sig, ADHOUSE_SIG_CONNECTION_ID, this);
            	}
            	// ENDREGION
            }
        }
	}
	
	
	/**
	 * Called after the signature download succeeds; checks both files, verifies the signature,
	 * unzips and notifies the delegate.
	 */
	private void onDownloadZipSig()
	{
		//REGION Verify internal parameters
        {
            if(null==varZipFileName)
            {
                qlaUtils.DLog ("Invalid internal parameter");
                onDownloadZipError("Invalid zipFileName");
                return;
            }
            else if(1>varZipFileName.length())
            {
                qlaUtils.DLog ("Invalid internal parameter");
                onDownloadZipError(String.format("Invalid zipFileName (%s)",varZipFileName));
                return;
            }
        }
        //ENDREGION
        //REGION Take required parameters
        String	sigFile =null;
        String	zipFile =null;
        String zipFileFolder=null;
        {
        	//REGION Take documents directory
        	String documentsPath=qlaUtils.smGetDocumentsFilesPath();
            if(null==documentsPath){
            	qlaUtils.DLog ("Bad return of smGetDocumentsFilesPath()");
            	onDownloadZipError(String.format("Invalid documents files path (%s)",documentsPath));
                return;
            }
            else{/**/}
          //REGION Take file path
            zipFile= String.format("%s%sTmp/%s", documentsPath, ADHOUSE_DOWNLOADS_FOLDER,varZipFileName);
            if(null==zipFile)
            {
                qlaUtils.DLog ("Invalid internal parameter");
                return;
            }
            else{/*Process*/}
            sigFile=zipFile.replace(".zip", ".sig");
          //REGION Take folder to unzip
            zipFileFolder=documentsPath + "/Ads/";
        }
        //ENDREGION
        //REGION Validate files
        {
    		if(null==zipFile)
    		{
                qlaUtils.DLog ("Invalid internal parameter");
                onDownloadZipError(String.format("Invalid files (%s)",zipFile));
                return;
    		}
    		else if(!qlaUtils.smCheckIfFileExistsAtPath(zipFile))
    		{
                qlaUtils.DLog ("Invalid internal parameter");
                onDownloadZipError(String.format("File doesn't exist (%s)",zipFile));
                return;
    		}
    		else if(!qlaUtils.smCheckFileExtension(zipFile, "zip"))
    		{
                qlaUtils.DLog ("Invalid internal parameter");
                onDownloadZipError(String.format("Invalid File (%s) extension",zipFile));
                return;
    		}     		
    		if(null==sigFile)
    		{
                qlaUtils.DLog ("Invalid internal parameter");
                onDownloadZipError(String.format("Invalid files (%s)",zipFile));
                return;
    		}
    		else if(!qlaUtils.smCheckIfFileExistsAtPath(sigFile))
    		{
                qlaUtils.DLog ("Invalid internal parameter");
                onDownloadZipError(String.format("File doesn't exist (%s)",zipFile));
                return;
    		}
    		else if(!qlaUtils.smCheckFileExtension(sigFile, "sig"))
    		{
                qlaUtils.DLog ("Invalid internal parameter");
                onDownloadZipError(String.format("Invalid File (%s) extension",zipFile));
                return;
    		}
        }
        //ENDREGION
        //REGION Ensure the sig
        {
        	// Nothing is unzipped unless the downloaded zip passes the signature check.
        	if(!qlaCripto.smCheckFileSig(zipFile))
        	{
                onDownloadZipError("I couldn't verify the plist signature.");
                return;
        	}
        	else {/*continue*/;}
        }
        //ENDREGION
        //REGION UnZip files
        {
        	//REGION Set that we are processing information
        	{
        		// This flag is true only while the downloaded archive is being unzipped; the
        		// download steps before it leave it false.
        		varProcessingDownload=true;
        	}
        	//ENDREGION
        	if(0 != qlaFileZipManager.smUnzipFile(zipFile, zipFileFolder))
    		{
                qlaUtils.DLog ("Invalid internal parameter");
                onDownloadZipError(String.format("I couldn't unzip the file (%s)",zipFile));
                return;
    		}
            else{/*Process*/}
        	//REGION Processing finished
        	{
        		varProcessingDownload=false;
        	}
        	//ENDREGION
        	// REGION Notify
    		{
                // REGION Notify on delegate 
    			{
    				if(null!=delegate)
    				{
    					// The delegate gets the unzip folder, not the zip path.
    					delegate.onReceiveZip(zipFileFolder);
    				}
    			}
                // ENDREGION
                
    		}
            // ENDREGION
        	
        }
        //ENDREGION
		
	}
	/**
	 * A result of 0 means success; the connection ID decides whether the zip or the signature just
	 * finished, and other IDs are ignored.
	 */
	@Override
	public void qlaFDEnded(int result, final int connectionID) {
        //REGION Control fire
        {
        	//REGION Control start process
        	if(ADHOUSE_CONNECTION_ID == connectionID)
        	{
                qlaUtils.ILog("Conn with id:%d ended with result:%d",connectionID,result);
        		//REGION switch start status
        		if( 0 == result)
            	{
            		onDownloadZip();
            	}
            	else
            	{
            		onDownloadZipError("I couldn't download the zip file.");
            	}
        		//ENDREGION
            	
        	}
        	//ENDREGION
        	//REGION Control start process
            else if(ADHOUSE_SIG_CONNECTION_ID == connectionID)
        	{
                qlaUtils.ILog("Conn with id:%d ended with result:%d",connectionID,result);
            	//REGION switch start status
        		if( 0 == result)
            	{
            		onDownloadZipSig();
            	}
            	else
            	{
            		onDownloadZipError("I couldn't download the sig file.");
            	}
        		//ENDREGION
            	
        	}
        	//ENDREGION
        	else
        	{
        		
        	}
        }
        //ENDREGION
		
	}
/////////////////////////////////////////////////////////////////////
// Interface:qlaAdHouseZipManagerDelelegate
// Description: Receives the result of the zip download
/////////////////////////////////////////////////////////////////////
public interface qlaAdHouseZipManagerDelelegate 
{
	/**
	 * Receives a message already prefixed with "Zip Download error:".
	 */
	public abstract void onReceiveZipError(String error);
	/**
	 * Receives the folder the downloaded archive was unzipped into.
	 */
	public abstract void onReceiveZip(String unzipFolder);
}
}
