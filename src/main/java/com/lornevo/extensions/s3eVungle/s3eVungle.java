/*
 * Bridges native engine calls to the Vungle ads SDK for one interstitial and one rewarded
 * placement. s3eVungleConfigure sorts the given placement ids by prefix and starts the SDK; the
 * load methods then request ads, and the play methods show them only when the matching
 * availability flag is set. The availability flags are set by the SDK's auto-cache and load
 * callbacks and read by the play methods. Every outcome is reported to the engine through
 * s3eVungleCompleteCallback as an event code plus a flag that is true for the rewarded placement,
 * so calls need the order configure, load, play.
 */
package com.lornevo.extensions.s3eVungle;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lornevo.viewer.ActivityListener;
import com.ideaworks3d.marmalade.LoaderAPI;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

public class s3eVungle extends ActivityListener
{
	private static final String TAG = "s3eVungle_Java";	
	public static s3eVungle sInstance = null;
    
    private String APP_ID = null;
    private String interstitialPlacementId = null;
    private String incentivizedPlacementId = null;
    /**
     * Gate for the play methods; set by onAutoCacheAdAvailable and checkAvailability.
     */
    private boolean isAdAvailableInterstitial = false;
    private boolean isAdAvailableIncentivized = false;
            
    /**
     * Implemented on the native side; event_id is one of the codes below and isRewarded tells
     * which placement the event is for.
     */
    public native void s3eVungleCompleteCallback(int event_id, boolean isRewarded);
       
	@Override
	public void onActivityCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onActivityCreate");

		sInstance = this;
	}

	@Override
	public void onActivityPause()
	{

	}

	@Override
	public void onActivityResume()
	{

	}

	@Override
	public void onActivityDestroy()
	{

	}
	    
    /**
     * Event codes sent to the native side; their values must match what the engine expects.
     */
    private static final int S3E_ABS_VUNGLE_INIT_FAIL = 0;
    private static final int S3E_ABS_VUNGLE_INIT_SUCCESS = 1;

    private static final int S3E_ABS_VUNGLE_AD_ISNT_AVAILABLE = 2;
    private static final int S3E_ABS_VUNGLE_AD_IS_AVAILABLE = 3;
    private static final int S3E_ABS_VUNGLE_AD_STARTING_FAIL = 4;
    private static final int S3E_ABS_VUNGLE_AD_STARTING_SUCCESS = 5;
    private static final int S3E_ABS_VUNGLE_AD_SERVING_INTERRUPTED = 6;
    private static final int S3E_ABS_VUNGLE_AD_IS_SHOWN_SUCCESSFULLY = 7;
    private static final int S3E_ABS_VUNGLE_AD_WAS_CLICKED = 8;
    private static final int S3E_ABS_VUNGLE_IDLE = 9;
    
    /**
     * An id whose first six characters are "INTERS" is interstitial (false); any other id,
     * including ids shorter than six characters, counts as rewarded. "INTERS_1" gives false,
     * "REWARD1" and "INT" give true.
     */
    boolean checkZone(String placementID)
    {
    	boolean isZoneIncentivized = true;
        if(placementID.length() >= 6)
        	if(placementID.substring(0, 6).equals("INTERS"))
        		isZoneIncentivized = false;
        return isZoneIncentivized;
    }
            
    void checkAvailability(boolean isIncentivized)
    {
        Log.i(TAG,"checkAvailability ");
        // The flag is reset and then set from the SDK's canPlayAd, so each check reports the SDK's
        // current answer rather than an earlier one.
        if (!isIncentivized)
        {    	
            isAdAvailableInterstitial=false;
            if (Vungle.canPlayAd(interstitialPlacementId))
            {
            	isAdAvailableInterstitial=true;
            }

            if (isAdAvailableInterstitial)
            {
                Log.i(TAG,"isAdAvailableInterstitial true");
                s3eVungleCompleteCallback(S3E_ABS_VUNGLE_AD_IS_AVAILABLE, false);
            }
            else
            {
                Log.i(TAG,"isAdAvailableInterstitial false");
                s3eVungleCompleteCallback(S3E_ABS_VUNGLE_AD_ISNT_AVAILABLE, false);
            }
        }
        else
        {
            isAdAvailableIncentivized=false;
            if (Vungle.canPlayAd(incentivizedPlacementId))
            {
            	isAdAvailableIncentivized=true;
            }
            
            if (isAdAvailableIncentivized)
            {
                Log.i(TAG,"isAdAvailableIncentivized true");
                s3eVungleCompleteCallback(S3E_ABS_VUNGLE_AD_IS_AVAILABLE, true);
            }
            else
            {
                Log.i(TAG,"isAdAvailableIncentivized false");
                s3eVungleCompleteCallback(S3E_ABS_VUNGLE_AD_ISNT_AVAILABLE, true);
            }
        }
    }
         
    /**
     * An empty list reports INIT_FAIL with the rewarded flag true and does not start the SDK.
     */
    public void s3eVungleConfigure(String appId, String[] plNames)
	{	
    	int placementNum = plNames.length;
        if(placementNum == 0)
        {
           Log.i(TAG,"S3EVUNGLE : Placement num == 0");
           s3eVungleCompleteCallback(S3E_ABS_VUNGLE_INIT_FAIL, true);
           return;
        }

        // Later ids of the same kind replace earlier ones: for "INTERS_A", "REW_B", "INTERS_C" the
        // interstitial id ends as "INTERS_C" and the rewarded id as "REW_B".
        for (int i=0;i<placementNum;i++)
        {
        	String placementID = plNames[i];
            Log.i(TAG,"s3eVungleConfigure : Placement " + placementID);
            
            if (!checkZone(placementID))
            {
                interstitialPlacementId = placementID;
            }
            else
                incentivizedPlacementId = placementID;
        }
        
        APP_ID = appId;
        // Both init success and failure are reported with the rewarded flag true, as is a null app
        // id.
        if (APP_ID != null)
        {
            Log.i(TAG,"S3EVUNGLE : AppID Called with " + appId);
            Log.d(TAG,"S3EVUNGLE : AppID Called with " + appId);

            Context appContext = LoaderAPI.getActivity().getApplicationContext();
            Vungle.init(APP_ID, appContext, new InitCallback() 
            {
                @Override
                public void onSuccess() {
                    Log.i(TAG,"init succes");
                    s3eVungleCompleteCallback(S3E_ABS_VUNGLE_INIT_SUCCESS, true);
                }

                @Override
                public void onError(Throwable exception) {
                    Log.i(TAG,"init error" + exception.getLocalizedMessage());
                    s3eVungleCompleteCallback(S3E_ABS_VUNGLE_INIT_FAIL, true);
                }

                @Override
                public void onAutoCacheAdAvailable(String placementID) {
                    Log.i(TAG,"onAutoCacheAdAvailable " + placementID);
                    boolean isIncentivized = checkZone(placementID);
                    if(!isIncentivized)
                    {
                        boolean available = true;
                        
                        if(available)
                            isAdAvailableInterstitial = true;
                        else
                            isAdAvailableInterstitial = false;
                        
                        interstitialPlacementId = placementID;
                        s3eVungleCompleteCallback(S3E_ABS_VUNGLE_AD_IS_AVAILABLE, false);
                    }
                    else
                    {
                        boolean available = true;
                        
                        if (available)
                            isAdAvailableIncentivized = true;
                        else
                            isAdAvailableIncentivized = false;
                        
                        incentivizedPlacementId = placementID;
                        s3eVungleCompleteCallback(S3E_ABS_VUNGLE_AD_IS_AVAILABLE, true);
                    }
                }	
            });
        }
        else
        {
            Log.i(TAG,"S3EVUNGLE : AppID / there are nothing");
            s3eVungleCompleteCallback(S3E_ABS_VUNGLE_INIT_FAIL, true);
        }
	}

    public void s3eVungleLoadInterstitial()
    {
    	// The result arrives in vungleLoadAdCallback, not as a return value.
    	Vungle.loadAd(interstitialPlacementId, vungleLoadAdCallback);
    }

    public void s3eVungleLoadRewarded()
    {
    	Vungle.loadAd(incentivizedPlacementId, vungleLoadAdCallback);
    }

    // Callback from Vungle
    private final LoadAdCallback vungleLoadAdCallback = new LoadAdCallback() {
		
		@Override
		public void onAdLoad(String placementReferenceID) {
			
			Log.i(TAG,"onAdLoad " + placementReferenceID);
			
			boolean isIncentivized = checkZone(placementReferenceID);

			checkAvailability(isIncentivized);
		}
		
		@Override
		public void onError(String placementID, Throwable reason) {
			
			Log.i(TAG,"onAdLoad  onError" + placementID);
			
			boolean isIncentivized = checkZone(placementID);
			checkAvailability(isIncentivized);			
		}
	}; 
	
    
    /**
     * Plays muted; without an available ad it reports STARTING_FAIL right away and the SDK is not
     * called.
     */
    public void s3eVunglePlayInterstitial()
    {
        if (isAdAvailableInterstitial)
        {
        	Log.i(TAG,"s3eVunglePlayInterstitial");
        	
        	AdConfig overrideConfig = new AdConfig();
        	overrideConfig.setMuted(true);
        	         
            Vungle.playAd(interstitialPlacementId, overrideConfig, vunglePlayAdCallback);

        }
        else
        {
            Log.i(TAG,"s3eVunglePlayInterstitial Not Available");
            s3eVungleCompleteCallback(S3E_ABS_VUNGLE_AD_STARTING_FAIL, false);
        }
    }

    public void s3eVunglePlayRewarded()
    {
        if (isAdAvailableIncentivized)
        {
        	Log.i(TAG,"s3eVunglePlayRewarded");
        	
        	AdConfig overrideConfig = new AdConfig();
        	overrideConfig.setMuted(true);     	
            
            Vungle.playAd(incentivizedPlacementId, overrideConfig, vunglePlayAdCallback);
        }
        else
        {
            Log.i(TAG,"s3eVunglePlayRewarded Not Available");
            s3eVungleCompleteCallback(S3E_ABS_VUNGLE_AD_STARTING_FAIL, true);
        }
    }
    
    // Callback from Vungle
    private final PlayAdCallback vunglePlayAdCallback = new PlayAdCallback() {

    	@Override
    	public void onAdStart(String placementReferenceID)
    	{
    		boolean isIncentivized = checkZone(placementReferenceID);		
    		Log.i(TAG,"onAdStart " + placementReferenceID);
    		s3eVungleCompleteCallback(S3E_ABS_VUNGLE_AD_STARTING_SUCCESS, isIncentivized);			
    	}
    	
    	@Override
        public void onAdEnd(String placementReferenceID, boolean wasSuccessfulView, boolean wasCallToActionClicked)
    	{
    		boolean isIncentivized = checkZone(placementReferenceID);
    		
    		if(wasSuccessfulView)
    		{
    			Log.i(TAG,"onAdEnd completed true " + placementReferenceID);
				s3eVungleCompleteCallback(S3E_ABS_VUNGLE_AD_IS_SHOWN_SUCCESSFULLY, isIncentivized);															
    		}
    		else
    		{
    			Log.i(TAG,"onAdEnd completed false " + placementReferenceID);
    			s3eVungleCompleteCallback(S3E_ABS_VUNGLE_AD_SERVING_INTERRUPTED, isIncentivized);
    		}
    		
            if(wasCallToActionClicked)
            {
            	Log.i(TAG,"onAdEnd isCTAClicked true " + placementReferenceID);
            	s3eVungleCompleteCallback(S3E_ABS_VUNGLE_AD_WAS_CLICKED, isIncentivized);
            }
			
    	}

        @Override
        public void onError(String placementReferenceID, Throwable reason) 
        {
        	// The rewarded flag is derived from the placement id prefix, as in the other
        	// callbacks.
        	boolean isIncentivized = checkZone(placementReferenceID);
        	
            Log.i(TAG,"S3EVUNGLE : onUnableToPlayAd - " +
                                    (isIncentivized ? "rewardedVideo ":"video ") +  reason.getLocalizedMessage());

            
            s3eVungleCompleteCallback(S3E_ABS_VUNGLE_AD_STARTING_FAIL, isIncentivized);             
        }
    };
}
