/*
 * Wraps one API HTTP response. backend(response) captures the response's headers, body and status
 * line and reads the numeric errorCode header. frontend(response) then works only from those
 * stored fields, so backend must have run on the same response first. frontend copies any
 * non-blank Token header into the static APIClient.token when a client is set, hands parsing to
 * the subclass's frontend(), and shows the app-too-old dialog for error 190. getSucceeded needs a
 * completed backend, HTTP 200 and error code 0, while showErrorMsg turns a failed status or error
 * code into a toast, a dialog or a logout.
 */
package com.veltatec.circo.api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.veltatec.circo.http.Http;
import com.veltatec.circo.http.HttpAsyncRunnable;
import com.veltatec.circo.main.CircoApp;
import com.veltatec.circo.main.LoginPage;
import com.veltatec.circo.main.MainPage;
import com.veltatec.circo.main.R;
import com.veltatec.circo.main.UserInfo;
import com.veltatec.circo.utils.MintUtil;
import com.veltatec.circo.utils.UI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

public abstract class APICallback extends HttpAsyncRunnable {
	
	public static String APICallbackLog="APICallbackLog";
	/**
	 * Static, so it is shared by every callback and only one app-too-old dialog is open at a time;
	 * it is cleared only when that dialog's button is pressed.
	 */
	private static boolean err190showed=false;
	
	protected Header headers[]=null;
	protected String content=null;
	/**
	 * Stays -2 until backend reads a response; becomes -1 when the response has no errorCode
	 * header.
	 */
	protected int errorCode=-2;
	protected StatusLine statusline=null;
	protected Context context=null;
	protected APIClient client=null;
	private boolean ready=false;
	/**
	 * Set only by the three-argument constructor; while it is false, showErrorMsg shows no toast
	 * for a non-200 status.
	 */
	private boolean actived=false;
	/**
	 * Sent as the event name with every API call; while it is still "unknown" the whole body is
	 * logged as well.
	 */
	public String Action="unknown";
	
	public APICallback() {
	}
	public APICallback(Context context) {
		this.context=context;
	}
	public APICallback(Context context, boolean actived) {
		this.context=context;
		this.actived=actived;
	}
	
	public void setClient(APIClient client) {
		this.client=client;
	}
	public boolean getReady() {
		return ready;
	}
	
	@Override
	public final void backend(HttpResponse response) {
		// A null response leaves every field at its default, so ready stays false and getSucceeded
		// returns false.
		if (response==null) return;
		try {
			headers=response.getAllHeaders();
			content=Http.getContent(response);
			statusline=response.getStatusLine();
			Log.d("HTTP", "response size = " + content.length());
			
			// Read before the event is logged because the event reports it; a non-numeric
			// errorCode header throws here, and the catch below then leaves ready false.
			errorCode=getErrorCode();
			
			Log.i(APICallbackLog, String.valueOf(statusline.getStatusCode()));
			MintUtil.APICallEvent(Action, String.valueOf(errorCode), getErrorInfo());
			if (Action.equals("unknown"))
				Log.i("unk", content);
			// Set last, so ready is true only when every step above completed without an
			// exception.
			ready=true;
			
		} catch (Exception e) {e.printStackTrace();}
	}
	
	@Override
	public final void frontend(HttpResponse response) {
		Header header=Http.findHeader(headers, "Token");
		if(client!=null){
			if (header!=null) {
				String token = header.getValue();
				// Blank tokens are skipped so an empty header does not wipe the token kept in the
				// static APIClient.token, which all callbacks share.
				if(!token.trim().equals(""))
				{
					APIClient.token=header.getValue();
					Log.d(APICallbackLog, "Update token : "+APIClient.token);
				}
			}			
		}
					
		frontend();	// parse JSON
		// This runs for every callback that has a context, even if the caller never calls
		// showErrorMsg; the static flag in _showErrorMsg keeps a second dialog from opening.
		if (errorCode==190 && context!=null) {	// The app is too old.
			_showErrorMsg(context, errorCode);
		}
	}
	
	/**
	 * Returns -2 when backend has stored no status line, and showErrorMsg treats that as a non-200
	 * failure.
	 */
	public int getStatusCode() {
		if (statusline!=null)
			return statusline.getStatusCode();
		return -2;
	}
	
	/**
	 * Parses the errorCode header as an int, or returns -1 when the header is absent; a header
	 * value of "55" gives 55.
	 */
	private int getErrorCode() {
		Header header=Http.findHeader(headers, "errorCode");
		return (header==null) ? -1 : Integer.valueOf(header.getValue());
	}
	
	protected String getErrorInfo() {
		Header header=Http.findHeader(headers, "errorInfo");
		return (header==null) ? "" : header.getValue();
	}
		
	/**
	 * Status 200 with errorCode header 0 succeeds; status 200 with no errorCode header gives -1
	 * and fails, as does any status other than 200.
	 */
	public boolean getSucceeded() {
		return ready && getStatusCode()==200 && (errorCode==0);
	}
	
    /**
     * Maps an error code to one reaction: a dialog with a single dismiss button, a long or short
     * toast, a logout for 55, or the update dialog for 190. Codes not listed, including 0 and -1,
     * show nothing.
     */
    private void _showErrorMsg(Context context, int error_code)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);			
		
		// Default button that only dismisses; case 190 replaces it on the same builder.
		dialogBuilder.setPositiveButton(context.getString(R.string.gotit), new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();					
			}
		});
		
		switch(error_code) {
			case 5:
				dialogBuilder.setMessage(context.getString(R.string.err_5));
	    		dialogBuilder.create().show();
				break;
			case 10:
				dialogBuilder.setMessage(context.getString(R.string.err_10));
	    		dialogBuilder.create().show();
				break;
			case 15:
				dialogBuilder.setMessage(context.getString(R.string.err_15));
	    		dialogBuilder.create().show();
				break; 
			case 20:
				dialogBuilder.setMessage(context.getString(R.string.err_20));
	    		dialogBuilder.create().show();
				break;
			case 25:
				dialogBuilder.setMessage(context.getString(R.string.err_25));
	    		dialogBuilder.create().show();
				break;
			case 30:
				dialogBuilder.setMessage(context.getString(R.string.err_30));
	    		dialogBuilder.create().show();
				break;
			case 40:
				dialogBuilder.setMessage(context.getString(R.string.err_40));
	    		dialogBuilder.create().show();
				break;
			case 45:
				dialogBuilder.setMessage(context.getString(R.string.err_45));
	    		dialogBuilder.create().show();
				break;
			case 50:
				Toast.makeText(context, context.getString(R.string.err_50), Toast.LENGTH_LONG).show();
				break;
			case 55:
				// Error 55 logs the user out, except when the context is the login page itself.
				if (!(context instanceof LoginPage))
                    MainPage.logoutAction(context, false);
				break;
			case 60:
				dialogBuilder.setMessage(context.getString(R.string.err_60));
	    		dialogBuilder.create().show();
				break;
			case 65:
				dialogBuilder.setMessage(context.getString(R.string.err_65));
	    		dialogBuilder.create().show();
				break;
			case 70:
				dialogBuilder.setMessage(context.getString(R.string.err_70));
	    		dialogBuilder.create().show();
				break;
			case 80:
				Toast.makeText(context, context.getString(R.string.err_80), Toast.LENGTH_LONG).show();
				break;
			case 85:
				Toast.makeText(context, context.getString(R.string.err_85), Toast.LENGTH_LONG).show();
				break;
			case 90:
				Toast.makeText(context, context.getString(R.string.err_90), Toast.LENGTH_SHORT).show();
				break;
			case 95:
				Toast.makeText(context, context.getString(R.string.err_95), Toast.LENGTH_SHORT).show();
				break;
			case 100:
				Toast.makeText(context, context.getString(R.string.err_100), Toast.LENGTH_LONG).show();
				break;
			case 105:
				Toast.makeText(context, context.getString(R.string.err_105), Toast.LENGTH_SHORT).show();
				break;
			case 115:
				Toast.makeText(context, context.getString(R.string.err_115), Toast.LENGTH_SHORT).show();
				break;
			case 120:
				dialogBuilder.setMessage(context.getString(R.string.err_120));
	    		dialogBuilder.create().show();
				break;
			case 130:
				dialogBuilder.setMessage(context.getString(R.string.err_130));
	    		dialogBuilder.create().show();
				break;
			case 135:
				dialogBuilder.setMessage(context.getString(R.string.err_135));
	    		dialogBuilder.create().show();
				break;
			case 140:
				dialogBuilder.setMessage(context.getString(R.string.err_140));
	    		dialogBuilder.create().show();
				break;
			case 165:
				dialogBuilder.setMessage(context.getString(R.string.err_165));
	    		dialogBuilder.create().show();
				break;
			case 170:
				dialogBuilder.setMessage(context.getString(R.string.err_170));
	    		dialogBuilder.create().show();
				break;
			case 175:
				dialogBuilder.setMessage(context.getString(R.string.err_175));
	    		dialogBuilder.create().show();
				break;
			case 180:
				dialogBuilder.setMessage(context.getString(R.string.err_180));
	    		dialogBuilder.create().show();
				break;
			case 185:
				dialogBuilder.setMessage(context.getString(R.string.err_185));
	    		dialogBuilder.create().show();
				break;
			case 190:
				// Returns without building a second dialog while one is still pending.
				if (err190showed)
					return;
				err190showed=true;
				
				final Context tcontext=context;
				dialogBuilder.setMessage(context.getString(R.string.home_app_too_old));
				// Replaces the plain dismiss button: pressing it logs out unless on the login
				// page, opens the update screen, and clears the flag so a later 190 can be shown
				// again.
				dialogBuilder.setPositiveButton(context.getString(R.string.gotit), new DialogInterface.OnClickListener() {		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!(tcontext instanceof LoginPage))
						{
							MainPage.logoutAction(tcontext, false);
						}
						
						UI.goToUpdate(tcontext);
						err190showed=false;
					}
				});
				dialogBuilder.create().show();
				break;
			case 200:
				dialogBuilder.setMessage(context.getString(R.string.err_200));
	    		dialogBuilder.create().show();
				break;
			case 201:
				dialogBuilder.setMessage(context.getString(R.string.err_201));
	    		dialogBuilder.create().show();
				break;
			case 205:
				dialogBuilder.setMessage(context.getString(R.string.err_205));
	    		dialogBuilder.create().show();
				break;
				
		}		
	}
	
	/**
	 * Returns 0 and shows nothing when there is no context or the app is not in the foreground;
	 * otherwise returns the HTTP status, except for errors 135 and 204 under status 200. Status
	 * 500 with actived true shows a toast and returns 500; status 200 with error 10 shows the
	 * err_10 dialog and returns 200; status 200 with error 135 returns 135 silently.
	 */
	public int showErrorMsg(Context context) {
		if (context!=null && CircoApp.isForeground()) {
			int statusCode=getStatusCode();
			Log.e("hemly", "statusCode = "+statusCode);
			if (statusCode!=200 && actived) {	// Http error.
				String msg=context.getString(R.string.err_http);
				// Offline mode swaps the generic HTTP error text for the offline message.
				if(UserInfo.getOfflineMode(context))
					msg=context.getString(R.string.app_offline_mode);
				
				
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			} else if (statusCode==200) {
				int error_code=getErrorCode();
				Log.e("APICallback", "error_code =   "+error_code);
				// no message here for 135 and 204; the caller gets the code
				if (error_code == 135 || error_code == 204)
					return error_code;
				
				// Any exception while building or showing the message is logged and swallowed, so
				// the caller still gets the status code.
				try {
					_showErrorMsg(context, error_code);
				} catch(Exception ex) {
					Log.d("APICallback", "Show error fail : " + ex.toString());
				}
				
			}
			return statusCode;
		}
		return 0;
	}
	/**
	 * Subclasses parse content here. It runs after the token update and before the 190 check, and
	 * it is called even when backend failed or got no response, so content may be null.
	 */
	public abstract void frontend();
	/**
	 * Logs status, headers and body only when ready, since a completed backend sets all of those
	 * fields together.
	 */
	public void Log() {
    	if (ready) {
	    	Log.d(APICallbackLog, "status: "+statusline.getStatusCode());
	    	Log.d(APICallbackLog, "headers: \n");
	    	for (Header h:headers)
	    		Log.d(APICallbackLog, h.getName()+" : "+h.getValue()+"\n");
	    	Log.d(APICallbackLog, "content: "+content.toString());
    	}
    }

}
