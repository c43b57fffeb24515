/*
 * Generic action reply: the affected content's id and type, the outcome, a reason, and a
 * needs-confirmation flag.
 */
package com.evmerix.android.models;

public class GenericApiResponse {
    public int content_id;
    public String content_type;
    public String action;
    public String action_datetime;
    public boolean needs_confirmation;
    public String reason;
    public boolean success;
}
