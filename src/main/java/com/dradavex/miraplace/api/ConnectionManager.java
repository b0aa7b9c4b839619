/*
 * Wraps each remote API call of the app in its own task class: the constructor stores a parameter
 * object, and doInBackground posts paramObj.getParams() through NetworkManager.postToOkHttpClient
 * to one of two base URLs from Configure, then turns the response body into a typed result with
 * Gson or by reading single fields with org.json. Each doInBackground catches every Exception from
 * posting or parsing, so a caller receives null (false for the verification-code check) instead of
 * an exception. Many tasks also store the parsed value in a result field, and some set public
 * flags such as status while running, so those fields hold data only after doInBackground has
 * finished. The landing-page task adds a file cache fallback, and the auth-info task reports its
 * failures on the default EventBus as a splash error message. The static connectivity check lets
 * callers test the network before starting any task.
 */
package com.dradavex.miraplace.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dradavex.miraplace.Cache;
import com.dradavex.miraplace.Configure;
import com.dradavex.miraplace.MiraApplication;
import com.dradavex.miraplace.api.ApiResultClass.*;
import com.dradavex.miraplace.base.BaseAsyncTask;
import com.dradavex.miraplace.eventbus.SplashActivityErrorMessage;
import com.dradavex.miraplace.utils.Utility;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectionManager {
	/**
	 * Log tag passed to Utility.Log by the fast-park save and post tasks, which log the URL
	 * together with the raw response body.
	 */
	final static  String TAG = "ConnectionManager";
	
	/**
	 * Reports true only when there is an active network and its state is exactly CONNECTED; a
	 * missing active network leaves state null and yields false.
	 */
	public static boolean isConnectedToNetwork(Context context) {
    	ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo network = connManager.getActiveNetworkInfo();
	    NetworkInfo.State state = null;
	    
	    if (network != null) {
	    	state = network.getState();
	    }

	    // States such as CONNECTING, SUSPENDED or DISCONNECTED all fall through to false, so a
	    // network that is still coming up counts as offline.
	    if (state != null && state == NetworkInfo.State.CONNECTED) {
	        return true;
	    }
	    return false;
    }
	
	/**
	 * Shows the pattern most tasks below repeat: post the caller-built params, parse the whole
	 * body with Gson into the result type, keep it in result and return it. A null body or any
	 * exception gives null, and Gson also returns null for an empty body, so callers must
	 * null-check in every case.
	 */
	public static class GetShopECouponTask extends BaseAsyncTask<Void, Void, MiraGetShopECouponResult> {
	    MiraGetShopECouponParams paramObj;
	    MiraGetShopECouponResult result;

	    public GetShopECouponTask (MiraGetShopECouponParams obj) {
	        this.paramObj = obj;
	    }

	    @Override
	    protected MiraGetShopECouponResult doInBackground(Void... voids) {
	        String outs = null;
	        try {
	            // Tasks above the "above for Miramar" marker all post to this base URL; the action
	            // being called is carried inside the params object, not in the URL.
	            outs = NetworkManager.postToOkHttpClient(Configure.getMiramarApi(),paramObj.getParams());
	            if(outs != null) {
	                Gson gson = new Gson();
	                result = gson.fromJson(outs, MiraGetShopECouponResult.class);
	                return result;
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        // Reached both when the post returned no body and when posting or parsing threw, so a
	        // null here does not tell the caller which of the two happened.
	        return null;
	    }
	    
	}

	/**
	 * Parses the reply only into the base result shape, so the caller learns the outcome fields
	 * and nothing more.
	 */
	public static class RedeemCouponTask extends BaseAsyncTask<Void, Void, BaseMiraResult> {
        MiraRedeemCouponParams paramObj;
        BaseMiraResult result;

        public RedeemCouponTask (MiraRedeemCouponParams obj) {
            this.paramObj = obj;
        }

        @Override
        protected BaseMiraResult doInBackground(Void... voids) {
            String outs = null;
            try {
                outs = NetworkManager.postToOkHttpClient(Configure.getMiramarApi(),paramObj.getParams());
                if(outs != null) {
                    Gson gson = new Gson();
                    result = gson.fromJson(outs, BaseMiraResult.class);
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        
    }

	/**
	 * Accepts the plain BaseMiraParams type, so what the request asks for depends entirely on how
	 * the caller built that object.
	 */
	public static class GetGiftCouponListTask extends BaseAsyncTask<Void, Void, MiraGiftCouponListResult> {
        BaseMiraParams paramObj;
        MiraGiftCouponListResult result;

        public GetGiftCouponListTask (BaseMiraParams obj) {
            this.paramObj = obj;
        }

        @Override
        protected MiraGiftCouponListResult doInBackground(Void... voids) {
            String outs = null;
            try {
                outs = NetworkManager.postToOkHttpClient(Configure.getMiramarApi(),paramObj.getParams());
                if(outs != null) {
                    Gson gson = new Gson();
                    result = gson.fromJson(outs, MiraGiftCouponListResult.class);
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        
    }

	/**
	 * Fetches bonus-point records with the same post-and-parse flow as the coupon tasks.
	 */
	public static class GetBonusPointRecordTask extends BaseAsyncTask<Void, Void, MiraBonusPointRecordResult> {
        
        /**
         * Not read by doInBackground; it only holds whatever the caller stores through setSeq and
         * reads back through getSeq.
         */
        String seq;
        MiraBonusPointRecordParams paramObj;
        MiraBonusPointRecordResult result;

        public GetBonusPointRecordTask (MiraBonusPointRecordParams obj) {
            this.paramObj = obj;
        }
        
        public String getSeq() {
			return seq;
		}


		public void setSeq(String seq) {
			this.seq = seq;
		}


		@Override
        protected MiraBonusPointRecordResult doInBackground(Void... p) {
            String outs = null;
            try {
                outs = NetworkManager.postToOkHttpClient(Configure.getMiramarApi(),paramObj.getParams());
                if(outs != null) {
                    Gson gson = new Gson();
                    result = gson.fromJson(outs, MiraBonusPointRecordResult.class);
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        
    }

	
	/**
	 * Only the base result shape is parsed, so the response carries outcome fields and no updated
	 * profile data.
	 */
	public static class UpdateMemberProfileTask extends BaseAsyncTask<Void, Void, BaseMiraResult> {
        MiraUpdateMemberProfileParam paramObj;
        BaseMiraResult result;

        public UpdateMemberProfileTask (MiraUpdateMemberProfileParam obj) {
            this.paramObj = obj;
        }

        @Override
        protected BaseMiraResult doInBackground(Void... params) {
            String outs = null;
            try {
                outs = NetworkManager.postToOkHttpClient(Configure.getMiramarApi(),paramObj.getParams());
                if(outs != null) {
                    Gson gson = new Gson();
                    result = gson.fromJson(outs, BaseMiraResult.class);
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        
    }
	
	/**
	 * The password-change, password-reset, login, profile and registration tasks all parse into
	 * MiraMemberResult, so callers can handle their replies with the same code.
	 */
	public static class ChangePasswordTask extends BaseAsyncTask<Void, Void, MiraMemberResult> {
        MiraChangePWDParams paramObj;
        MiraMemberResult result;

        public ChangePasswordTask (MiraChangePWDParams obj) {
            this.paramObj = obj;
        }

        @Override
        protected MiraMemberResult doInBackground(Void... params) {
            String outs = null;
            try {
                outs = NetworkManager.postToOkHttpClient(Configure.getMiramarApi(),paramObj.getParams());
                if(outs != null) {
                    Gson gson = new Gson();
                    result = gson.fromJson(outs, MiraMemberResult.class);
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        
    }
	
	/**
	 * Identical flow to ChangePasswordTask; only the params type differs.
	 */
	public static class ForgetPasswordTask extends BaseAsyncTask<Void, Void, MiraMemberResult> {
        MiraForgetPWDParams paramObj;
        MiraMemberResult result;

        public ForgetPasswordTask (MiraForgetPWDParams obj) {
            this.paramObj = obj;
        }

        @Override
        protected MiraMemberResult doInBackground(Void... params) {
            String outs = null;
            try {
                outs = NetworkManager.postToOkHttpClient(Configure.getMiramarApi(),paramObj.getParams());
                if(outs != null) {
                    Gson gson = new Gson();
                    result = gson.fromJson(outs, MiraMemberResult.class);
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        
    }
	
	/**
	 * Login reply is parsed into the shared member result type; no session state is stored here.
	 */
	public static class DoMemberLoginTask extends BaseAsyncTask<Void, Void, MiraMemberResult> {
        MiraDoMemberLoginParams paramObj;
        MiraMemberResult result;

        public DoMemberLoginTask (MiraDoMemberLoginParams obj) {
            this.paramObj = obj;
        }

        @Override
        protected MiraMemberResult doInBackground(Void... params) {

            String outs = null;
            try {
                outs = NetworkManager.postToOkHttpClient(Configure.getMiramarApi(),paramObj.getParams());
                if(outs != null) {
                    Gson gson = new Gson();
                    result = gson.fromJson(outs, MiraMemberResult.class);
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        
    }

	/**
	 * Same flow as the other member tasks, plus a Rollbar info log of the request when a Context
	 * is supplied.
	 */
	public static class GetMemberProfileTask extends BaseAsyncTask<Void, Void, MiraMemberResult> {
        MiraGetMemberProfileParams paramObj;
        MiraMemberResult result;
        /**
         * Optional; when null the Rollbar logging step is skipped and only the request and parse
         * run.
         */
        Context context;

        public GetMemberProfileTask (MiraGetMemberProfileParams obj, Context context) {
            this.paramObj = obj;
            this.context = context;
        }

        @Override
        protected MiraMemberResult doInBackground(Void... params) {

            String outs = null;
            try {
                outs = NetworkManager.postToOkHttpClient(Configure.getMiramarApi(),paramObj.getParams());
                // The log runs after the post has returned, whether or not a body came back; if
                // Utility.getUDID or the Rollbar call throws, the catch discards the body that was
                // already fetched and the task returns null.
                if(context != null){
                    Gson gson = new Gson();
                    String param = paramObj.getParams();

                    String uuid = Utility.getUDID(context);
                    // The message pairs the device UDID with the raw request parameters, which
                    // lets server-side issues be matched to a device.
                    Rollbar.instance().info("uuid: " + uuid + " GetMemberProfileTask request: " + param);
                }
                if(outs != null) {
                    Gson gson = new Gson();
                    result = gson.fromJson(outs, MiraMemberResult.class);
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        
    }
	
	/**
	 * Replies only with the base result shape; how a duplicate is signalled depends on the fields
	 * of BaseMiraResult.
	 */
	public static class CheckIsDuplicateEmailTask extends BaseAsyncTask<Void, Void, BaseMiraResult> {
        MiraIsDuplicateEmailParams paramObj;
        BaseMiraResult result;

        public CheckIsDuplicateEmailTask (MiraIsDuplicateEmailParams obj) {
            this.paramObj = obj;
        }

        @Override
        protected BaseMiraResult doInBackground(Void... params) {

            String outs = null;
            try {
                outs = NetworkManager.postToOkHttpClient(Configure.getMiramarApi(),paramObj.getParams());
                if(outs != null) {
                    Gson gson = new Gson();
                    result = gson.fromJson(outs, BaseMiraResult.class);
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        
    }

	/**
	 * Registration reply uses the shared member result type.
	 */
	public static class RegisterMemberTask extends BaseAsyncTask<Void, Void, MiraMemberResult> {
        MiraRegMemberParams paramObj;
        MiraMemberResult result;

        public RegisterMemberTask (MiraRegMemberParams obj) {
            this.paramObj = obj;
        }

        @Override
        protected MiraMemberResult doInBackground(Void... params) {

            String outs = null;
            try {
                outs = NetworkManager.postToOkHttpClient(Configure.getMiramarApi(),paramObj.getParams());
                if(outs != null) {
                    Gson gson = new Gson();
                    result = gson.fromJson(outs, MiraMemberResult.class);
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        
    }

	/**
	 * Loads the registration master data and reorders its country list before returning it.
	 */
	public static class GetMemberRegMasterTask extends BaseAsyncTask<Void, Void, MiraRegMasterResult> {
        MiraGetRegMasterParams paramObj;
        MiraRegMasterResult result;

        public GetMemberRegMasterTask (MiraGetRegMasterParams obj) {
            this.paramObj = obj;
        }

        @Override
        protected MiraRegMasterResult doInBackground(Void... params) {

            String outs = null;
            try {
                outs = NetworkManager.postToOkHttpClient(Configure.getMiramarApi(),paramObj.getParams());
                if(outs != null) {
                    Gson gson = new Gson();
                    result = gson.fromJson(outs, MiraRegMasterResult.class);

                    // move "HK" to the top of the country list
                    if(result != null && result.result != null && result.result.country != null){
                        // Starts at index 1 because an HK entry already at index 0 needs no move.
                        // Example: codes [US, JP, hk] match at i=2 (case is ignored), the item is
                        // removed and reinserted at 0, giving [hk, US, JP].
                        for(int i=1; i<result.result.country.size(); i++) {
                            if ("HK".equalsIgnoreCase(result.result.country.get(i).code)){
                                RegMasterCountryItem item = result.result.country.get(i);
                                // Removing before inserting keeps a single copy of the entry; the
                                // other countries keep their relative order.
                                result.result.country.remove(i);
                                result.result.country.add(0, item);
                                // Stops at the first match so the shifted indices after the insert
                                // are never walked, and any later HK duplicates stay where they
                                // are.
                                break;
                            }
                        }

                    }
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        
    }
	
	//above for Miramar

	public static class GravitasGetAuthInfoTask extends BaseAsyncTask<Void, Void, String> {
		/**
		 * Built in the constructor, so the caller supplies no input for this request.
		 */
		ApiResultClass.BaseParams paramObj;
		String result = null;
		
		public GravitasGetAuthInfoTask (){
			paramObj = new GravitasGetAuthParam ();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			
			String outs = null;
			try {
				ArrayList<Pair<String, String>> paramList = paramObj.getParams();

				Gson gson = new Gson();
				String jsonParam = gson.toJson(paramList);
				// The auth request goes to the second base URL from Configure rather than the one
				// used by the Miramar tasks.
				outs = NetworkManager.postToOkHttpClient(Configure.getGravitasApi(),paramObj.getParams());
				if(outs != null) {
					if(outs != null) {
						JSONObject jObj = new JSONObject(outs);
						// If "result" is absent, optJSONObject gives null and the next line throws
						// NullPointerException, which the catch below reports as a splash error.
						JSONObject jResult = jObj.optJSONObject("result");;
						// getString throws JSONException when "key" is missing, which also routes
						// to the catch and the splash error post instead of returning.
						String key = jResult.getString("key");
						if (key == null) {
							SplashActivityErrorMessage splashActivityErrorMessage = new SplashActivityErrorMessage("key is null");
							EventBus.getDefault().post(splashActivityErrorMessage);
						}

						return key;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();

				// The stack trace is rendered into a string so the whole trace, not only the
				// message, travels on the default EventBus inside a SplashActivityErrorMessage.
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				String sStackTrace = sw.toString(); // stack trace as a string
				SplashActivityErrorMessage splashActivityErrorMessage = new SplashActivityErrorMessage(sStackTrace);
				EventBus.getDefault().post(splashActivityErrorMessage);
			}

			// Reached when the body is null or after an exception; a null body posts no error
			// event, only a parse or network exception does.
			return null;
		}
		
	}
	
	/**
	 * Returns the numeric "result" field of the reply, or null when the post gives no body or
	 * throws.
	 */
	public static class AccountTerminationTask extends BaseAsyncTask<Void, Void, Integer> {
		AccountTerminationParam paramObj;
		Integer result = null;
		
		public AccountTerminationTask (AccountTerminationParam param){
			paramObj = param;
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			
			String outs = null;
			try {
				outs = NetworkManager.postToOkHttpClient(Configure.getGravitasApi(),paramObj.getParams());
				if(outs != null) {
					if(outs != null) {
						JSONObject jObj = new JSONObject(outs);
						// optInt yields 0 when "result" is missing or not numeric, so 0 covers
						// both an explicit 0 from the server and an unreadable reply.
						Integer iResult = jObj.optInt("result");;
						return iResult;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
	}
	
	/**
	 * Parses the whole reply into FastParkStatusResult and also keeps it in result.
	 */
	public static class GravitasGetFastParkStatusTask extends BaseAsyncTask<Void, Void, FastParkStatusResult> {
		GravitasGetFastParkStatusParams paramObj;
		FastParkStatusResult result = null;
		
		public GravitasGetFastParkStatusTask (GravitasGetFastParkStatusParams param){
			paramObj = param;
		}
		
		@Override
		protected FastParkStatusResult doInBackground(Void... params) {
			
			String outs = null;
			try {
				outs = NetworkManager.postToOkHttpClient(Configure.getGravitasApi(),paramObj.getParams());		
				if(outs != null) {
					FastParkStatusResult aResult = null;
					Gson gson = new Gson();
					aResult = gson.fromJson(outs, FastParkStatusResult.class);
					result = aResult;
					
					return aResult;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	/**
	 * Returns the reply's "message" and records the boolean "status" in the public field for the
	 * caller to read after completion.
	 */
	public static class GravitasCancelFastParkTask extends BaseAsyncTask<Void, Void, String> {
		GravitasCancelFastParkStatusParams paramObj;
		String result = null;
		/**
		 * Starts false and is only overwritten once the reply parses, so after a failure it still
		 * shows false.
		 */
		public boolean status = false;
		
		public GravitasCancelFastParkTask (GravitasCancelFastParkStatusParams param){
			paramObj = param;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			
			String outs = null;
			try {
				outs = NetworkManager.postToOkHttpClient(Configure.getGravitasApi(),paramObj.getParams());
				if(outs != null) {
				
					if(outs != null) {
						JSONObject jObj = new JSONObject(outs);
						// getBoolean throws when "status" is absent or not a boolean, and
						// getString throws when "message" is absent; either sends the task to the
						// catch and a null return.
						status =   jObj.getBoolean("status");		
						result = jObj.getString("message");
						return result;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	/**
	 * Saves fast-park info; success is a numeric "result" of 1 recorded in status, and the reply's
	 * "message" is returned.
	 */
	public static class GravitasSaveFastParkInfoTask extends BaseAsyncTask<Void, Void, String> {
		GravitasSaveFastParkInfoParams paramObj;
		String result = null;
		public boolean status = false;
		
		public GravitasSaveFastParkInfoTask (GravitasSaveFastParkInfoParams param){
			paramObj = param;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			
			String outs = null;
			try {
				String url = Configure.getGravitasApi();
				outs = NetworkManager.postToOkHttpClient(url,paramObj.getParams());
				// Logged before the null check, so an empty reply appears in the log as
				// result=null.
				Utility.Log(TAG, "url="+url+", result="+outs);
				
				if(outs != null) {
					if(outs != null) {
						try {
							JSONObject jObj = new JSONObject(outs);
							// Example: {"result":1,"message":"ok"} sets status true and returns
							// "ok"; {"result":0} sets status false and returns the empty string
							// that optString gives for a missing key.
							status =   1==jObj.getInt("result");		
							result = jObj.optString("message");
						}catch (Exception e) {
							// A reply that is not JSON or lacks an integer "result" resets both
							// values, so the task then returns null with status false.
							status = false;
							result = null;
						}
						
						return result;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
	}
	
	/**
	 * Reads a boolean "status" flag and then parses the same body into FastParkStatusResult.
	 */
	public static class GravitasPostFastParkTask extends BaseAsyncTask<Void, Void, FastParkStatusResult> {
		GravitasPostFastParkParams paramObj;
		FastParkStatusResult result = null;
		public boolean status = false;
		
		public GravitasPostFastParkTask (GravitasPostFastParkParams param){
			paramObj = param;
		}
		
		@Override
		protected FastParkStatusResult doInBackground(Void... params) {
			
			String outs = null;
			try {
				String url = Configure.getGravitasApi();
				outs = NetworkManager.postToOkHttpClient(url,paramObj.getParams());
				Utility.Log(TAG, "url="+url+", result="+outs);
				
				if(outs != null) {
					if(outs != null) {
						try {
							JSONObject jObj = new JSONObject(outs);
							// Any failure to read the flag is turned into status false rather than
							// aborting, so parsing the full result still runs.
							status =   jObj.getBoolean("status");	
						} catch (Exception e) {
							status = false;
						}
						
						// Gson parses the body independently of the flag, so a reply without
						// "status" can still yield a full result object.
						Gson gson = new Gson();
						FastParkStatusResult aResult = null;
						aResult = gson.fromJson(outs, FastParkStatusResult.class);
						result = aResult;
						return aResult;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}

	/**
	 * Returns the "text" field of the reply and keeps it in result.
	 */
	public static class GravitasGetAccPendingMsgTask extends BaseAsyncTask<Void, Void, String> {
		GravitasPendingAccountMsgParams paramObj;
		String result = null;

		public GravitasGetAccPendingMsgTask (GravitasPendingAccountMsgParams param){
			paramObj = param;
		}

		@Override
		protected String doInBackground(Void... params) {

			String outs = null;
			try {
				outs = NetworkManager.postToOkHttpClient(Configure.getGravitasApi(),paramObj.getParams());
				if(outs != null) {
					if(outs != null) {
						JSONObject jObj = new JSONObject(outs);
						// optString gives an empty string when "text" is missing, so only a null
						// body or an exception produces null.
						String str = jObj.optString("text");;
						result = str;
						return str;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

	}

	/**
	 * Returns the "result" field as a string; a missing field comes back as an empty string, not
	 * null.
	 */
	public static class GravitasSaveSettingsTask extends BaseAsyncTask<Void, Void, String> {
		GravitasSaveSettingsParams paramObj;
		String result = null;

		public GravitasSaveSettingsTask (GravitasSaveSettingsParams param){
			paramObj = param;
		}

		@Override
		protected String doInBackground(Void... params) {

			String outs = null;
			try {
				outs = NetworkManager.postToOkHttpClient(Configure.getGravitasApi(),paramObj.getParams());
				if(outs != null) {
					if(outs != null) {
						JSONObject jObj = new JSONObject(outs);
						String str = jObj.optString("result");;
						result = str;
						return str;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

	}

	/**
	 * Same extraction as the settings task: the "result" field read with optString.
	 */
	public static class GravitasLogCouponRedemptionTask extends BaseAsyncTask<Void, Void, String> {
		GravitasCouponRedemptionParams paramObj;
		String result = null;

		public GravitasLogCouponRedemptionTask (GravitasCouponRedemptionParams param){
			paramObj = param;
		}

		@Override
		protected String doInBackground(Void... params) {

			String outs = null;
			try {
				outs = NetworkManager.postToOkHttpClient(Configure.getGravitasApi(),paramObj.getParams());
				if(outs != null) {
					if(outs != null) {
						JSONObject jObj = new JSONObject(outs);
						String str = jObj.optString("result");;
						result = str;
						return str;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

	}


	/**
	 * Parses the whole reply into GetLoginStatusResult using the second base URL.
	 */
	public static class GetLoginStatusTask extends BaseAsyncTask<Void, Void, GetLoginStatusResult> {
		
		GetLoginStatusParams paramObj;
		GetLoginStatusResult result;

		public GetLoginStatusTask (GetLoginStatusParams obj) {
			this.paramObj = obj;
		}

		@Override
		protected GetLoginStatusResult doInBackground(Void... params) {

			String outs = null;
			try {
				outs = NetworkManager.postToOkHttpClient(Configure.getGravitasApi(),paramObj.getParams());
				if(outs != null) {
					Gson gson = new Gson();
					result = gson.fromJson(outs, GetLoginStatusResult.class);
					return result;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		

	}

	/**
	 * Parses the location push reply with Gson; unlike the other tasks its catch block does not
	 * print the exception.
	 */
	public static class GetLocationPushMsgTask extends BaseAsyncTask<Void, Void, GetLocationPushResult> {
		ApiResultClass.BaseParams paramObj;
		ApiResultClass.GetLocationPushResult result = null;

		public GetLocationPushMsgTask (ApiResultClass.BaseParams obj){
			paramObj = obj;
		}

		@Override
		protected GetLocationPushResult doInBackground(Void... params)  {

			String outs = null;
			try {
				outs = NetworkManager.postToOkHttpClient(Configure.getGravitasApi(),paramObj.getParams());
				if(outs != null) {
					Gson gson = new Gson();
					result = gson.fromJson(outs, ApiResultClass.GetLocationPushResult.class);
					return result;
				}
			} catch (Exception e) {
			}

			// Also reached after an exception, which is discarded without any trace, so failures
			// here leave nothing in the log.
			return null;
		}

	}
	
	/**
	 * Posts to the Miramar base URL even though it sits below the marker, and returns the inner
	 * list of wallet detail items.
	 */
	public static class GetReservedGiftDetailTask extends BaseAsyncTask<Void, Void, ArrayList<MiraWalletDetailItem>> {
		
		ArrayList<MiraWalletDetailItem> result;
		BaseMiraParams paramObj;

		public GetReservedGiftDetailTask (BaseMiraParams obj) {
			this.paramObj = obj;
		}

		@Override
		protected ArrayList<MiraWalletDetailItem> doInBackground(Void... params) {
			String outs = null;
			try {
				outs = NetworkManager.postToOkHttpClient(Configure.getMiramarApi(),paramObj.getParams());
				if(outs != null) {
					JSONObject jobj = new JSONObject(outs);
					// The list is nested as result, then data, then an array also named data; if a
					// level is missing optJSONObject gives null and the next call throws, which
					// ends in a null return.
					jobj = jobj.optJSONObject("result");
					jobj = jobj.optJSONObject("data");
					JSONArray jarr = jobj.optJSONArray("data");
					Gson gson = new Gson();
					
					// A TypeToken is needed because a generic ArrayList type cannot be passed as a
					// plain class literal; the array is re-serialised to text so Gson can read it.
					result = gson.fromJson(jarr.toString(), new TypeToken<ArrayList<MiraWalletDetailItem>>(){}.getType());
					return result;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	/**
	 * Unwraps result.data from the reply and parses that object, not the whole body, into
	 * MiraWalletListResult; also posts to the Miramar base URL.
	 */
	public static class GetWalletReservedGiftListTask extends BaseAsyncTask<Void, Void, MiraWalletListResult> {
		
		MiraGetWalletListParams paramObj;
		MiraWalletListResult result;

		public GetWalletReservedGiftListTask (MiraGetWalletListParams obj) {
			this.paramObj = obj;
		}

		@Override
		protected MiraWalletListResult doInBackground(Void... params) {
	
			String outs = null;
			try {
				outs = NetworkManager.postToOkHttpClient(Configure.getMiramarApi(),paramObj.getParams());
				if(outs != null) {
					JSONObject jObj = new JSONObject(outs);
					// A missing "result" or "data" level leaves jObj null, so toString below
					// throws and the task returns null.
					jObj = jObj.optJSONObject("result");
					jObj = jObj.optJSONObject("data");
					Gson gson = new Gson();
					result = gson.fromJson(jObj.toString(), MiraWalletListResult.class);
					return result;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	
	/**
	 * Uses the Miramar base URL and parses the whole reply into the redemption result item.
	 */
	public static class RedeemHCoinsTask extends BaseAsyncTask<Void, Void, MiraRedeemHCoinsResultItem> {
		
		MiraRedeemHCoinsParams paramObj;
		MiraRedeemHCoinsResultItem result;

		public RedeemHCoinsTask (MiraRedeemHCoinsParams obj) {
			this.paramObj = obj;
		}

		@Override
		protected MiraRedeemHCoinsResultItem doInBackground(Void... params) {
	
			String outs = null;
			try {
				outs = NetworkManager.postToOkHttpClient(Configure.getMiramarApi(),paramObj.getParams());
				if(outs != null) {
					Gson gson = new Gson();
					result = gson.fromJson(outs, MiraRedeemHCoinsResultItem.class);
					return result;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	
	/**
	 * Uses the Miramar base URL, and parses the whole reply into the reservation result item.
	 */
	public static class ReserveGiftTask extends BaseAsyncTask<Void, Void, MiraReserveGiftResultItem> {
		
		MiraReserveGiftParams paramObj;
		MiraReserveGiftResultItem result;

		public ReserveGiftTask (MiraReserveGiftParams obj) {
			this.paramObj = obj;
		}

		@Override
		protected MiraReserveGiftResultItem doInBackground(Void... params) {
	
			String outs = null;
			try {
				outs = NetworkManager.postToOkHttpClient(Configure.getMiramarApi(),paramObj.getParams());
				if(outs != null) {
					Gson gson = new Gson();
					result = gson.fromJson(outs, MiraReserveGiftResultItem.class);
					return result;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	/**
	 * Fetches the reserve-gift text from the second base URL and parses the whole reply with Gson.
	 */
	public static class GetReserveGiftTextTask extends BaseAsyncTask<Void, Void, GetReserveGiftTextResult> {
		
		/**
		 * Public flag not read by doInBackground; it holds whatever value the caller sets on the
		 * task.
		 */
		public boolean proceedToButtonClick = false;
		ApiResultClass.BaseParams paramObj;
		ApiResultClass.GetReserveGiftTextResult result = null;

		public GetReserveGiftTextTask (ApiResultClass.BaseParams obj){
			paramObj = obj;
		}

		@Override
		protected GetReserveGiftTextResult doInBackground(Void... params)  {

			String outs = null;
			try {

				outs = NetworkManager.postToOkHttpClient(Configure.getGravitasApi(),paramObj.getParams());
				if(outs != null) {
					Gson gson = new Gson();
					result = gson.fromJson(outs, ApiResultClass.GetReserveGiftTextResult.class);
					return result;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
		
	}
	
	/**
	 * Fetches intro content and parses the whole reply into GetIntroResult.
	 */
	public static class GetIntroTask extends BaseAsyncTask<Void, Void, GetIntroResult> {
		ApiResultClass.BaseParams paramObj;
		ApiResultClass.GetIntroResult result = null;

		public GetIntroTask (ApiResultClass.BaseParams obj){
			paramObj = obj;
		}

		@Override
		protected GetIntroResult doInBackground(Void... params)  {

			String outs = null;
			try {

				outs = NetworkManager.postToOkHttpClient(Configure.getGravitasApi(),paramObj.getParams());
				if(outs != null) {
					Gson gson = new Gson();
					result = gson.fromJson(outs, ApiResultClass.GetIntroResult.class);
					return result;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

	}
	
	/**
	 * Returns the list held in the reply's "shops" array.
	 */
	public static class GetAllShopNamesTask extends BaseAsyncTask<Void, Void, ArrayList<ShopNamesObject>> {
		GetAllShopNamesParam paramObj;
		ArrayList<ApiResultClass.ShopNamesObject> result = null;

		public GetAllShopNamesTask (GetAllShopNamesParam obj){
			paramObj = obj;
		}

		@Override
		protected ArrayList<ShopNamesObject> doInBackground(Void... params)  {

			String outs = null;
			try {

				outs = NetworkManager.postToOkHttpClient(Configure.getGravitasApi(),paramObj.getParams());
				if(outs != null) {
					if(outs != null) {
						JSONObject json = new JSONObject(outs);
						// When "shops" is missing or not an array, optJSONArray gives null and
						// toString below throws, so the task returns null rather than an empty
						// list.
						JSONArray jarray = json.optJSONArray("shops");
						Gson gson = new Gson();
						result = gson.fromJson(jarray.toString(), new TypeToken<ArrayList<ShopNamesObject>>(){}.getType());
						return result;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
		
	}
	
	/**
	 * Returns the reply's "result" field as text; a missing field gives an empty string.
	 */
	public static class GravitasLogoutTask extends BaseAsyncTask<Void, Void, String> {
		GravitasLogoutParam paramObj;
		String result = null;
		
		public GravitasLogoutTask (GravitasLogoutParam param){
			paramObj = param;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			
			String outs = null;
			try {
				outs = NetworkManager.postToOkHttpClient(Configure.getGravitasApi(),paramObj.getParams());
				if(outs != null) {
					JSONObject jObj = new JSONObject(outs);
					result = jObj.optString("result");
					return result;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	/**
	 * Same extraction as the logout task: optString on "result", so callers compare strings, not
	 * numbers.
	 */
	public static class GravitasLoginTask extends BaseAsyncTask<Void, Void, String> {
		GravitasLoginParam paramObj;
		String result = null;
		
		public GravitasLoginTask (GravitasLoginParam param){
			paramObj = param;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			
			String outs = null;
			try {
				outs = NetworkManager.postToOkHttpClient(Configure.getGravitasApi(),paramObj.getParams());
				if(outs != null) {
					JSONObject jObj = new JSONObject(outs);
					result = jObj.optString("result");
					return result;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	/**
	 * Parses the whole reply into ShopDetailItem and keeps it in result.
	 */
	public static class GetShopDetailTask extends BaseAsyncTask<Void, Void, ShopDetailItem> {
		GetShopDetailParams paramObj;
		ShopDetailItem result = null;
		
		public GetShopDetailTask (GetShopDetailParams param){
			paramObj = param;
		}
		
		@Override
		protected ShopDetailItem doInBackground(Void... params) {
			
			String outs = null;
			try {
				outs = NetworkManager.postToOkHttpClient(Configure.getGravitasApi(),paramObj.getParams());
				if(outs != null) {
					ShopDetailItem aResult = null;
					Gson gson = new Gson();
					aResult = gson.fromJson(outs, ShopDetailItem.class);
					result = aResult;
					return aResult;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	/**
	 * Parses the whole reply into ShopListResult and keeps it in result.
	 */
	public static class GetShopListTask extends BaseAsyncTask<Void, Void, ShopListResult> {
		GetShopListParams paramObj;
		ShopListResult result = null;
		
		public GetShopListTask (GetShopListParams param){
			paramObj = param;
		}
		
		@Override
		protected ShopListResult doInBackground(Void... params) {
			
			String outs = null;
			try {
				outs = NetworkManager.postToOkHttpClient(Configure.getGravitasApi(),paramObj.getParams());
				if(outs != null) {
					ShopListResult aResult = null;
					Gson gson = new Gson();
					aResult = gson.fromJson(outs, ShopListResult.class);
					result = aResult;
					
					return aResult;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	/**
	 * Parses the whole reply into ShopDirectoryResult and keeps it in result.
	 */
	public static class GetShopDirectoryTask extends BaseAsyncTask<Void, Void, ShopDirectoryResult> {
		GetShopDirectoryParams paramObj;
		ShopDirectoryResult result = null;
		
		public GetShopDirectoryTask (GetShopDirectoryParams param){
			paramObj = param;
		}
		
		@Override
		protected ShopDirectoryResult doInBackground(Void... params) {
			
			String outs = null;
			try {
				outs = NetworkManager.postToOkHttpClient(Configure.getGravitasApi(),paramObj.getParams());
				if(outs != null) {
					ShopDirectoryResult aResult = null;
					Gson gson = new Gson();
					aResult = gson.fromJson(outs, ShopDirectoryResult.class);
					result = aResult;
					
					return aResult;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	/**
	 * Parses the whole reply into ProductDetail and keeps it in result.
	 */
	public static class GetProductDetailTask extends BaseAsyncTask<Void, Void, ProductDetail> {
		GetProductDetailParams paramObj;
		ProductDetail result = null;
		
		public GetProductDetailTask (GetProductDetailParams param){
			paramObj = param;
		}
		
		@Override
		protected ProductDetail doInBackground(Void... params) {
			
			String outs = null;
			try {
				outs = NetworkManager.postToOkHttpClient(Configure.getGravitasApi(),paramObj.getParams());
				if(outs != null) {
					ProductDetail aResult = null;
					Gson gson = new Gson();
					aResult = gson.fromJson(outs, ProductDetail.class);
					result = aResult;
					
					return aResult;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	/**
	 * Returns the numeric "result" of a like or unlike request; position and isLike travel with
	 * the task through their setters and getters but are not sent or read by doInBackground.
	 */
	public static class LikeAProductTask extends BaseAsyncTask<Void, Void, Integer> {
		LikeAProductParams paramObj;
		Integer result = null;
		/**
		 * List position set by the caller; nothing in this task reads it.
		 */
		int position;
		boolean isLike;
		
		public LikeAProductTask (LikeAProductParams param){
			paramObj = param;
		}
		
		public void setPos(int pos) {
			position = pos;
		}
		public int getPos() {
			return position;
		}
		
		public void setIsLike(boolean isLike) {
			this.isLike = isLike;
		}
		
		public boolean getIsLike() {
			return isLike;
		}
		
		@Override
		protected Integer doInBackground(Void... params)  {
			
			String outs = null;
			try {
				outs = NetworkManager.postToOkHttpClient(Configure.getGravitasApi(),paramObj.getParams());
				if(outs != null) {
					Integer iResult = null;
					JSONObject jObj = new JSONObject(outs);
					// optInt yields 0 when "result" is absent or not numeric, so a 0 cannot be
					// told apart from an unreadable reply.
					iResult = jObj.optInt("result");
					return iResult;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	/**
	 * Parses the whole reply into TopProductListResult and keeps it in result.
	 */
	public static class GetTopProductListTask extends BaseAsyncTask<Void, Void, TopProductListResult> {
		GetTopProductListParams paramObj;
		TopProductListResult result = null;
		
		public GetTopProductListTask (GetTopProductListParams param){
			paramObj = param;
		}
		
		@Override
		protected TopProductListResult doInBackground(Void... params) {
			
			String outs = null;
			try {
				outs = NetworkManager.postToOkHttpClient(Configure.getGravitasApi(),paramObj.getParams());
				if(outs != null) {
					TopProductListResult aResult = null;
					Gson gson = new Gson();
					aResult = gson.fromJson(outs, TopProductListResult.class);
					result = aResult;
					
					return aResult;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	/**
	 * Parses the whole reply into PromotionDetail and keeps it in result.
	 */
	public static class GetPromotionDetailTask extends BaseAsyncTask<Void, Void, PromotionDetail> {
		GetPromotionDetailParams paramObj;
		PromotionDetail result = null;
		
		public GetPromotionDetailTask (GetPromotionDetailParams param){
			paramObj = param;
		}
		
		@Override
		protected PromotionDetail doInBackground(Void... params) {
			
			String outs = null;
			try {
				outs = NetworkManager.postToOkHttpClient(Configure.getGravitasApi(),paramObj.getParams());
				if(outs != null) {
					PromotionDetail aResult = null;
					Gson gson = new Gson();
					aResult = gson.fromJson(outs, PromotionDetail.class);
					result = aResult;
					return aResult;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	/**
	 * Parses the whole reply into PromotionListResult and keeps it in result.
	 */
	public static class GetPromotionListTask extends BaseAsyncTask<Void, Void, PromotionListResult> {
		GetPromotionListParams paramObj;
		PromotionListResult result = null;
		
		public GetPromotionListTask (GetPromotionListParams param){
			paramObj = param;
		}
		
		@Override
		protected PromotionListResult doInBackground(Void... params) {
			
			String outs = null;
			try {
				outs = NetworkManager.postToOkHttpClient(Configure.getGravitasApi(),paramObj.getParams());
				if(outs != null) {
					PromotionListResult aResult = null;
					Gson gson = new Gson();
					aResult = gson.fromJson(outs, PromotionListResult.class);
					result = aResult;
					
					return aResult;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	/**
	 * Answers true only when the reply's integer "result" equals 1; every other outcome, including
	 * any exception from posting or parsing, gives false.
	 */
	public static class CheckSignUpVerificationCodeTask extends BaseAsyncTask<Void, Void, Boolean> {
		CheckSignUpVerificationParams paramObj;
		
		public CheckSignUpVerificationCodeTask (CheckSignUpVerificationParams param){
			paramObj = param;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			String outs = null;
			try {
				outs = NetworkManager.postToOkHttpClient(Configure.getGravitasApi(),paramObj.getParams());
				JSONObject jobj = new JSONObject(outs);
				// getInt throws when "result" is missing or not numeric, which lands in the catch
				// and returns false. Example: {"result":1} gives true and {"result":0} gives
				// false.
				int status = jobj.getInt("result");
				if(1 == status) {
					return true;
				}else {
					return false;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		
	}
	
	public static class GetSignUpVerificationTask extends BaseAsyncTask<Void, Void, SignUpVerificationResult> {
		GetSignUpVerificationCodeParams paramObj;
		SignUpVerificationResult result = null;
		
		public GetSignUpVerificationTask (GetSignUpVerificationCodeParams param){
			paramObj = param;
		}
		
		@Override
		protected SignUpVerificationResult doInBackground(Void... params) {
			
			String outs = null;
			try {
				outs = NetworkManager.postToOkHttpClient(Configure.getGravitasApi(),paramObj.getParams());
				return null;
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	/**
	 * Fetches landing-page data, keeps the last good reply in a file and serves that file when the
	 * network gives no body.
	 */
	public static class GetLandingPageItemTask extends BaseAsyncTask<Void, Void, LandingPageResult> {
		LandingPageParams paramObj;
		LandingPageResult result = null;
		
		public GetLandingPageItemTask (LandingPageParams param){
			paramObj = param;
		}
		
		@Override
		protected LandingPageResult doInBackground(Void... params) {
			
			String outs = null;
			
			try {
				outs = NetworkManager.postToOkHttpClient(Configure.getGravitasApi(),paramObj.getParams());
				// cache a fresh response, or fall back to the cached one
				if(outs != null) {
					try {
						// Saved before parsing, so whatever body the server sent becomes the next
						// fallback; a failed write is only printed and does not stop the fresh
						// reply from being used.
						File file = new File(MiraApplication.getInstance().getFilesDir(), "landingPageCache");
						Cache.saveDataToFile(outs, file);
					}catch (Exception e) {
						e.printStackTrace();
					}
				}else {
					try {
						File file = new File(MiraApplication.getInstance().getFilesDir(), "landingPageCache");
						// Used only when the post returned null; if the file is missing or
						// unreadable the exception is printed and outs stays null, so the task
						// returns null.
						outs = Cache.getStringFromFile(file);
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Covers both sources, so the caller cannot tell whether the result came from the
				// network or from the cache file.
				if(outs != null) {
					Gson gson = new Gson();
					result = gson.fromJson(outs, LandingPageResult.class);
					return result;
				}else {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	
	/**
	 * Parses the device-registration reply into RegisterDeviceResult and keeps it in result.
	 */
	public static class RegisterDeviceTask extends BaseAsyncTask<Void, Void, RegisterDeviceResult> {
		RegisterDeviceParams paramObj;
		RegisterDeviceResult result = null;
		
		public RegisterDeviceTask (RegisterDeviceParams param){
			paramObj = param;
		}
		
		@Override
		protected RegisterDeviceResult doInBackground(Void... params) {
			
			String outs = null;
			try {
				outs = NetworkManager.postToOkHttpClient(Configure.getGravitasApi(),paramObj.getParams());
				if(outs != null) {
					RegisterDeviceResult aResult = null;
					Gson gson = new Gson();
					aResult = gson.fromJson(outs, RegisterDeviceResult.class);
					result = aResult; 
					return aResult;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
}
