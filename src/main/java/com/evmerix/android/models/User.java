/*
 * Public profile fields of one user, including a numeric id and a reputation score.
 */
package com.evmerix.android.models;

public class User {
    public int id;
    public String username;
    public String fullname;
    public String email;
    public String about;
    public String avatar;
    public String registered_at;
    public int reputation;
}
