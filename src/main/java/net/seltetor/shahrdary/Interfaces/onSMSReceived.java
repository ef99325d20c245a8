/*
 * Callback that receives a code string taken from an incoming SMS.
 */
package net.seltetor.shahrdary.Interfaces;

public interface onSMSReceived {

    void onSMSReceived(String code);
}
