package com.veltatec.circo.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.chat.ChatPage;
import com.veltatec.circo.db.CircoData;
import com.veltatec.circo.db.Database;
import com.veltatec.circo.db.SNSData;
import com.veltatec.circo.settings.CircoProfilePage;
import com.veltatec.circo.sns.CircoNotification;
import com.veltatec.circo.sns.CircoNotification.NotificationType;
import com.veltatec.circo.sns.SNSHandler;
import com.veltatec.circo.utils.ResUtil;
import com.veltatec.circo.utils.TimeUtil;
import com.veltatec.circo.utils.UI;

import java.util.Random;

public class SNSReceiver extends BroadcastReceiver {
	public static String SNSRECEIVERLOG="SNSReceiverLOG";
	private static String Myphone ;
	public static boolean notifc=false;
	@Override
	public void onReceive(final Context context, final Intent intent) {
		
		
		final String pref_name=context.getString(R.string.app_preference);
		final SharedPreferences pref=context.getSharedPreferences(pref_name,Context.MODE_PRIVATE);
		 Myphone = pref.getString(context.getString(R.string.app_phone),"");
		
		if(intent!=null&&intent.getExtras()!=null){
		
			Log.i(SNSRECEIVERLOG, "receive message");
			final Bundle extras=intent.getExtras();
			for (String key : extras.keySet()) {
				  // the registration token is a credential and is kept out of the log
				  String value=key.equals("registration_id") ? "***" : extras.getString(key);
				  Log.i(SNSRECEIVERLOG, key + ": " +value);
				  Log.e(SNSRECEIVERLOG, key + ": " +value);
			}
			if(!handleRegistrationId(context,extras))
				if(!pref.getString("UserPhone","").equals("")){
					CircoNotification notif=new CircoNotification(extras);
					
					if(notif!=null&&notif.to!=null&&notif.checkExisted&&CircoData.checkCircoExisted(Database.getDatabase(context),notif.to)==false)
						return;
					

					AsyncTask<Void, Void, Void> task=getTask(context,notif,extras,pref);
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
					    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					else
					    task.execute();
					
				}
					
		}
	}
	
	public static AsyncTask<Void, Void, Void> getTask(final Context context,final CircoNotification notif,final Bundle extras,
			final SharedPreferences pref){
		AsyncTask<Void, Void, Void> task=new AsyncTask<Void, Void, Void>(){
			protected Void doInBackground(Void... params) {
				SQLiteDatabase db=Database.getDatabase(context);
				long snsDataId=notif.handleNotification(context, db,false);
							
				/* Broadcast the received notification within the app */
				Intent broadcastMain=new Intent();
				broadcastMain.setAction("com.veltatec.circo.main.SNS_RECEIVE");
				extras.putLong("SNSDataId", snsDataId);
				broadcastMain.putExtras(extras);
				
				Log.i("SNS","message send broadcast");
				context.sendBroadcast(broadcastMain);
				
				if(CircoApp.isForeground()==false){
					
					String usr_tok=pref.getString("Token",""),
				   		phone=pref.getString("UserPhone",""),
					   	devid=pref.getString("IMEI",""),
					   	tok=pref.getString("GCMToken","");
					UserInfo.setMobileNo(context, phone);
					UserInfo.setUserToken(context, usr_tok);
					UserInfo.setDeviceId(context, devid);
					UserInfo.setGCMToken(context, tok);
					UserInfo.Log(context);
					if(!UserInfo.getUserMobileNo(context).equals("")){
						APIClient client=UserInfo.getAPIClient(context);
						addMsgCount(db,notif);
							
						if(client!=null)
							postNotification(context,db,notif);
	
					}
				}
				return null;
			}
		};
		return task;
	}

	
	/*******************************************************************
	 * 记录收到消息的数目
	 * *****************************************************************/
	private static void addMsgCount(SQLiteDatabase db , CircoNotification notif )
	{
		
		Cursor cursor=db.rawQuery("SELECT * FROM `circo` where CircoId=?",new String[]{String.valueOf(notif.to)});
		if((notif.showMessage()==true||notif.type==NotificationType.CircoFollowRequest)&&cursor.moveToFirst()){

				int  msgCount=Integer.valueOf(cursor.getString(cursor.getColumnIndex("NewMsg")));
				msgCount++;
				Log.e("dbgtag", "SNSReceiver msgCount= "+msgCount);
				String updateSQL=" UPDATE `circo` SET NewMsg='"+msgCount + "' WHERE CircoId=?";
				db.execSQL(updateSQL,new Object[]{notif.to});
				
		}
		cursor.close();
	}
	public static void postNotification(Context context,SQLiteDatabase db,CircoNotification notif){
		final String pref_name=context.getString(R.string.app_preference);
		final SharedPreferences pref=context.getSharedPreferences(pref_name,Context.MODE_PRIVATE);
		Cursor cursor=db.rawQuery("SELECT * FROM `circo` where CircoId=?",new String[]{String.valueOf(notif.to)});
		Random r=new Random();
		int notifyId=r.nextInt(100)+1;
		String name="",notifTitle="",notifMsg="";
		Intent notifIntent=null;
		boolean postNotif=true;
		if(cursor.moveToFirst()){
			notifyId=cursor.getInt(0);
			name=cursor.getString(cursor.getColumnIndex("Name"));
		}
		if(notif.name!=null)
			name=notif.name;
		if(notif.type==NotificationType.Logout){
			pref.edit().putBoolean(context.getString(R.string.app_auto_login), false).commit();
			pref.edit().putString(context.getString(R.string.app_phone), "").commit();
			pref.edit().putString(context.getString(R.string.app_token), "").commit();
			notifTitle=context.getString(R.string.notif_logout);
			notifMsg=context.getString(R.string.notif_logout_msg);
			notifIntent=new Intent(context,LaunchPage.class);
			notifIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			SNSHandler.postNotification(context, notifIntent,notifTitle,notifMsg,
					CircoNotification.LogoutNotifId,1,false,true);
		}else{
			


		 if(notif.showMessage()&&notif.type==NotificationType.CircoUpdateVXP &&!notif.to.equals(ChatPage.ChatRoomId)){
				notifTitle=name;
				notifMsg=context.getString(R.string.notif_vxp_update);
			}
			notifIntent=new Intent(context,MainPage.class);
			notifIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if(notif.type==NotificationType.CircoDelete){
				notifTitle=context.getString(R.string.notif_delete);
				notifMsg=context.getString(R.string.notif_delete_msg).replace("{{circoName}}", name);
				SNSHandler.postNotification(context, notifIntent,notifTitle,notifMsg,notifyId,1,false,true);
			}else{
				if(notif.showNotification()&&pref.getString("LastSyncId"+notif.to,"").equals("")){
					pref.edit().putString("LastSyncId"+notif.to,notif.messageID).commit();
					SNSData.setMsgTag(db, notif.to, notif.messageID);
				}
				if(notif.showNotification()){
					String[] circoInfo=notif.message.split(",");
					String circoMsg="";
					Log.e("snsreceiversssssssss","notif = " +notif);
					Log.e("snsreceiversssssssss","otif.message = " +notif.message);
					notifIntent=new Intent(context,MainPage.class);
					notifIntent.putExtra("CircoId",notif.to);
					notifIntent.putExtra("CircoName",name);
					notifIntent.putExtra("Notification", true);
					notifIntent.putExtra("NotificationId",notifyId);
					notifIntent.putExtra("NeedUpdate",CircoData.needUpdate(db,notif.to));
					notifIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					
					
					
					
					if (circoInfo.length>1)
						circoMsg=ResUtil.getResString(context, circoInfo[1].equals("notif_action_fail") ? circoInfo[2] : circoInfo[1]);
					if(notif.type==NotificationType.CircoMessage){
						notifTitle=name;
						notifMsg=UI.getContactName(context, notif.from)+":"+notif.message;
					}
					else if(notif.type==NotificationType.CircoWhereIsMessage){
						notifTitle=name;
						notifMsg=context.getString(R.string.notif_whereis).replace("{{circoName}}", name);
					}
					else if(notif.type==NotificationType.CircoLocation){
						notifTitle=name;
						notifMsg=circoMsg.replace("{{time}}", TimeUtil.timeFormat(context, circoInfo[2]));
					}
					else if(notif.type==NotificationType.CircoLastLocation){
						notifTitle=name;
						notifMsg=circoMsg.replace("{{time}}", TimeUtil.timeFormat(context, circoInfo[2]));
					}
					else if(notif.type==NotificationType.CircoNewFollower){
						String n="";
						if(circoInfo[2].equals(UserInfo.getUserMobileNo(context)))
							n="";
						else 
							n= UI.getContactName(context,circoInfo[2])+" ";
						
						notifTitle=name;
						notifMsg=circoMsg.replace("{{follower}}",n);
					}
					else if(notif.type==NotificationType.CircoUnfollow){
						if(notif.follower.equals(UserInfo.getUserMobileNo(context)))
							postNotif=false;
						else{
							String n= UI.getContactName(context,circoInfo[2]);
							notifTitle=name;
							notifMsg=circoMsg.replace("{{follower}}",n);	
						}				
					}
					else if(notif.type==NotificationType.CircoInfo){
						notifTitle=name;
						if(circoInfo[1].equals("notif_safezone_enter")||circoInfo[1].equals("notif_safezone_leave"))
							notifMsg=circoMsg.replace("{{safezone}}", circoInfo[2]);
						else if(circoInfo[1].equals("notif_safezone_switch"))
							notifMsg=circoMsg.replace("{{prevSafezone}}", circoInfo[2]).replace("{{safezone}}", circoInfo[3]);
						else if(circoInfo[1].equals("notif_battery")||circoInfo[1].equals("notif_power"))
							notifMsg=circoMsg;
						else if(circoInfo[1].equals("notif_sim"))
							notifMsg=circoMsg;
						else if(circoInfo[1].equals("notif_offline"))
							notifMsg=circoMsg;
						else if(circoInfo[1].equals("notif_suspend"))
							notifMsg=circoMsg;	
						else if(circoInfo[1].equals("notif_wakeup"))
							notifMsg=circoMsg;	
						else if(circoInfo[1].equals("notif_sim_success"))
							notifMsg=circoMsg;	
						else if(circoInfo[1].equals("notif_sim_changefail"))
							notifMsg=circoMsg;	
						else if(circoInfo[1].equals("notif_timer_success"))
							notifMsg=circoMsg;
						else if(circoInfo[1].equals("notif_action_fail"))
							notifMsg=circoMsg;
						else if(circoInfo[1].equals("notif_action_timeout"))
							notifMsg=circoMsg;
						else if(circoInfo[1].equals("notif_sos")){
							notifMsg=circoMsg;
							CircoData.setSoSread(db, notif.to, "1");
							MainPage.notifto=notif.to;
							MainPage.notiflatitude=notif.latitude;
							MainPage.notiflongitude=notif.longitude;
							MainPage.notifcheckinTime=notif.checkinTime;
							MainPage.notifsosId=notif.sosId;
						}
						else if(circoInfo[1].equals("notif_dismiss_sos")){
							String _name= UI.getContactName(context,circoInfo[2]);
							notifMsg=circoMsg.replace("{{follower}}",_name);
						}
						
						else if(circoInfo[1].equals("notif_cheetah_ble_connected")){
							String namex=CircoData.getName(db, notif.to);
							notifc=true;
							CircoData.setBLEstatus(db, notif.to, "1");
							CircoData.setBLEuserPhone(db, notif.to, notif.follower);
							try{
								if( Myphone.equals(notif.follower))//自己是follower;
									notifMsg=context.getString(R.string.follow_Connection_chat_host,namex);
								else{
									notifMsg=context.getString(R.string.follow_Connection_chat_follow,
										namex,UI.getContactName(context,notif.follower)); 
								}
								}catch(Exception e)
								{
									Log.e("dbgtag","exception = "+e);
									notifMsg=context.getString(R.string.follow_Connection_chat_host,namex);
								}
						}else if(circoInfo[1].equals("notif_cheetah_ble_disconnected")){
							CircoData.setBLEstatus(db, notif.to, "0");
							CircoData.setBLEuserPhone(db, notif.to, notif.follower);
							String namex=CircoData.getName(db, notif.to);
							notifc=false;
							try{
								if( Myphone.equals(notif.follower))//自己是follower;
									notifMsg=context.getString(R.string.follow_disConnection_host,namex); 
								else{
									notifMsg=context.getString(R.string.follow_disConnection_follow,
										namex,UI.getContactName(context,notif.follower)); 
								}
								}catch(Exception e)
								{
									Log.e("dbgtag","exception = "+e);
									notifMsg=context.getString(R.string.follow_disConnection_host,namex); 
								}
						}else if(circoInfo[1].equals("notif_recommend_safezone2")){
							
							notifMsg=context.getString(R.string.smart_chat_confirm); 
						}else if(circoInfo[1].equals("notif_recommend_safezone")){
							
							notifMsg=context.getString(R.string.smart_chat_confirm_3day); 
						}
                        else if(circoInfo[1].equals("powerOffCheetah")){
                        	Log.e("dbgtags","powerOffCheetah = "+circoInfo[1]);
        					CircoProfilePage.isPower=0;
        					CircoProfilePage.isremind=0;
							CircoData.setPowerStatus(db, notif.to, "0"); 
							notifMsg=context.getString(R.string.CircoProfilePage_chat_msg,
									UI.getContactName(context,circoInfo[2])); 
						}
					}
					else if(notif.type==NotificationType.CircoRefreshFailed){
						notifTitle=name;
						notifMsg=circoMsg;
						pref.edit().putBoolean("RefreshingCirco"+notif.to, false).commit();
					}
					else if(notif.type==NotificationType.CircoFollowRequest){
						notifTitle=context.getString(R.string.notif_request);
						notifMsg=context.getString(R.string.notif_want_follow).
								replace("{{follower}}", UI.getContactName(context, notif.follower)).
								replace("{{circoName}}", name);
					}
					if(postNotif)SNSHandler.postNotification(context, notifIntent,notifTitle,notifMsg,notifyId,0,notif.isSOS,true);
				}		
			}
		}
		cursor.close();
	
		
	}
	private boolean handleRegistrationId(final Context context,Bundle extras){
		final String pref_name=context.getString(R.string.app_preference),
				gcm_tok=context.getString(R.string.app_gcm_token);
		final SharedPreferences pref=context.getSharedPreferences(pref_name,Context.MODE_PRIVATE);
		
		String token=extras.getString("registration_id");
		if(token!=null){
			pref.edit().putString(gcm_tok, token).commit();
			if(UserInfo.setGCMToken(context,token)){
				APIClient client=UserInfo.getAPIClient(context);
				if(client!=null){
					client.updateMsgToken( new APICallback(){
						public void frontend(){
							Log.i("GCM","update msgToken");
						}
					});
				}
			}
			return true;
		}
		return false;
	}
}
