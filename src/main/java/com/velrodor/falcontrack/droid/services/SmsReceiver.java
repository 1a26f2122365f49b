/*
 * Reads incoming SMS from the broadcast's "pdus" extra. When the sender's display address contains
 * "-falcon" in any case, it takes the first word of the body as the OTP. The code goes out on the
 * event bus as a NetResponseProcessingCompletedEvent whose request type and object id are both
 * "RECEIVED_OTP" and whose response bytes hold the code, so subscribers get it in the same form as
 * a network reply.
 */
package com.velrodor.falcontrack.droid.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;

public class SmsReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = SmsReceiver.class
            .getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle data = intent.getExtras();
        if (data == null) {
            return;
        }
        try {
            Object[] pdus = (Object[]) data.get("pdus");
            if (pdus == null) {
                return;
            }
            for (Object pdu : pdus) {
                SmsMessage smsMessage;
                // From Android M on, the PDU format extra is passed along, so both 3GPP and 3GPP2
                // messages decode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String format = data.getString("format");
                    smsMessage = android.telephony.SmsMessage.createFromPdu((byte[]) pdu, format);
                } else {
                    smsMessage = SmsMessage.createFromPdu((byte[]) pdu);
                }
                String otpSender = smsMessage.getDisplayOriginatingAddress();
                String otpBody = smsMessage.getDisplayMessageBody();
                Log.e(LOG_TAG, "Received SMS from Sender: " + otpSender);
                // Both sides are lowercased, so "AB-FALCON" and "ab-Falcon" both match; a sender
                // without the tag ends handling of the whole broadcast.
                if (!otpSender.toLowerCase().
                        contains("-FALCON".toLowerCase())) {
                    return;
                }
                // the OTP is the first word of the message
                int n = otpBody.indexOf(' ');
                // For example, "482913 is your code" gives "482913", and a body with no space is
                // used whole.
                String otp = n < 0 ? otpBody : otpBody.substring(0, n);
                Log.e(LOG_TAG, "OTP received");

                NetResponseProcessingCompletedEvent event = new NetResponseProcessingCompletedEvent();
                event.mRequestType = "RECEIVED_OTP";
                event.mContainedObjectUniqueId = "RECEIVED_OTP";
                NetResponseDTO responseDTO = new NetResponseDTO();
                responseDTO.NetRequest = new NetRequestDTO();
                responseDTO.Response = otp.getBytes();
                event.mProcessedResultDTO = responseDTO;
                MobilePlatformFactoryLocator.getMobilePlatformFactory().getEventBus().publish(event);

            }
        } catch (Exception e) {
            // Any failure, such as a PDU that is not a byte array, is only logged.
            Log.e(LOG_TAG, "Exception: " + e.getMessage());
        }
    }

}
