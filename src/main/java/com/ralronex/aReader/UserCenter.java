/*
 * Builds the login and registration dialogs of a user center. Each dialog's confirm button copies
 * the typed fields into PassWord, Account and, for registration, NiceName. It then shows a
 * progress dialog held in m_Dialog and schedules a message 100 ms later on that flow's handler.
 * When the message arrives, the handler shows a toast and dismisses m_Dialog in a finally block,
 * so m_Dialog must be assigned before the message is scheduled. Both handlers share m_Dialog and
 * the credential fields, and the login dialog's register link only dismisses that dialog.
 */
package com.ralronex.aReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralronex.R;

public class UserCenter extends Activity {
	/**
	 * Login dialog built by CreateLoginAlert; its button callback and RefreshHandler look up views
	 * through it.
	 */
	AlertDialog adi;
	Context context;
	AlertDialog registerdialog;
	/**
	 * Shared by both flows: each confirm callback assigns it just before scheduling its handler,
	 * and that handler dismisses it.
	 */
	ProgressDialog m_Dialog;

	private RefreshHandler mRedrawHandler = new RefreshHandler();
	private RegisterHandler mRegisterHandler = new RegisterHandler();
	String PassWord ;
	String Account ;
    String NiceName;
    /**
     * Built with the no-argument Handler constructor, so it delivers on the Looper of the thread
     * that constructs UserCenter.
     */
    class RefreshHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			try{
				
			
				Boolean flags =true;
               
                if(flags){
                	
                	 Toast.makeText(context, "\ufffd\ufffd\u00bd\ufffd\u0279\ufffd",Toast.LENGTH_SHORT).show();
                	 
                }
                else{
                	 Toast.makeText(context, "\ufffd\ufffd\u00bd\u02a7\ufffd\ufffd",Toast.LENGTH_SHORT).show();
                	 adi.show();
                	 adi.findViewById(R.id.txt_loginerror).setVisibility(View.VISIBLE);
                } 
			}
	          catch(Exception e)
	          {
	        	  e.printStackTrace();	  
	          }
	          finally
	          {
	        	  // In finally, so the progress dialog closes even if showing the toast throws.
	        	  m_Dialog.dismiss();
	          }
		}

		/**
		 * Clears any pending what=0 message before posting a new one, so only the latest request
		 * is handled; e.g. two calls 50 ms apart with a 100 ms delay give one handleMessage, about
		 * 150 ms after the first call.
		 */
		public void sleep(long delayMillis) {
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	};

    
    /**
     * Same flow as RefreshHandler, but for the registration dialog.
     */
    class RegisterHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			try{
				
			
				Boolean flags =true;
               
                if(flags){
                	
                	 Toast.makeText(context, "\u05e2\ufffd\ufffd\u0279\ufffd",Toast.LENGTH_SHORT).show();
                	 
                }
                else{
                	 Toast.makeText(context, "\u05e2\ufffd\ufffd\u02a7\ufffd\ufffd",Toast.LENGTH_SHORT).show();
                	 registerdialog.show();
                	 registerdialog.findViewById(R.id.txt_loginerror).setVisibility(View.VISIBLE);
                } 
			}
	          catch(Exception e)
	          {
	        	  e.printStackTrace();	  
	          }
	          finally
	          {
	        	  m_Dialog.dismiss();
	          }
		}

		/**
		 * Same coalescing as RefreshHandler.sleep: only the most recently scheduled message
		 * survives.
		 */
		public void sleep(long delayMillis) {
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	};

	UserCenter(Context ctx) {
		context = ctx;
	}
	private void  CreateLoginAlert(){
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dlg_user_login, null);
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setTitle("\ufffd\u02fa\u0175\ufffd\u00bd");
		ad.setView(view);
		adi = ad.create();
		// The fields are read when the button is pressed; with the 1 * 100 delay, the handler runs
		// about 100 ms after the progress dialog appears.
		adi.setButton("\ufffd\ufffd\u00bd", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				EditText password = (EditText)adi.findViewById(R.id.txt_password);
				EditText account = (EditText)adi.findViewById(R.id.txt_username);
				PassWord=password.getText().toString();
				Account=account.getText().toString();
				m_Dialog = ProgressDialog.show(context, "\ufffd\ufffd\u0234\ufffd...","\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd\ufffd\u00bd...", true);
				mRedrawHandler.sleep(1* 100);
			}
		});
		adi.setButton2("\ufffd\ufffd  \ufffd\ufffd",  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		adi.show();
		// Looked up after show() because the dialog installs its content, including the inflated
		// layout, when it is first shown.
		TextView register = (TextView)adi.findViewById(R.id.txt_toregister);
		register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
               adi.dismiss();
			}
		});
		}

		private void  CreateRegisterAlert(){
		LayoutInflater inflatern = getLayoutInflater();
		View viewn = inflatern.inflate(R.layout.dlg_user_reg, null);
		AlertDialog.Builder adn = new AlertDialog.Builder(this);
		adn.setTitle("\u05e2\ufffd\ufffd\ufffd\u02fa\ufffd");
		adn.setView(viewn);
		registerdialog = adn.create();
		// Also reads the nickname field, which only the registration layout has, then follows the
		// same progress-and-delay path as login through mRegisterHandler.
		registerdialog.setButton("\u05e2\ufffd\ufffd", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				EditText password = (EditText)registerdialog.findViewById(R.id.txt_password);
				EditText account = (EditText)registerdialog.findViewById(R.id.txt_username);
				EditText nicename = (EditText)registerdialog.findViewById(R.id.txt_nicename);
				PassWord=password.getText().toString();
				Account=account.getText().toString();
			    NiceName=nicename.getText().toString();
			    m_Dialog = ProgressDialog.show(context, "\ufffd\ufffd\u0234\ufffd...","\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd\u05e2\ufffd\ufffd...", true);
				mRegisterHandler.sleep(1* 100);
			}
		});
		registerdialog.setButton2("\ufffd\ufffd  \ufffd\ufffd",  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		registerdialog.show();
			
    }
}
