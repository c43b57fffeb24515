/*
 * Plain public fields carrying an authentication reply: the success flag, token and reason, plus
 * the account's profile details.
 */
package com.evmerix.android.models;

public class Authenticate {
    public int id;
    public String action;
    public String action_datetime;
    public String email;
    public String fullname;
    public String avatar;
    public String registered;
    public boolean success;
    public String jwt;
    public String reason;
}
