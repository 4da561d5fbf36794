/*
 * Plain data holder for one user: id, number, an admin flag, a display name and a username,
 * gender, phone, email, avatar and birthday, each behind its own getter and setter.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

public class UserInfo {
    /**
     * id is a primitive long and reads 0 when never set.
     */
    private long id;
    private String number;
    /**
     * The admin flag is a primitive boolean, so it reads false until set. Its accessors are
     * getIsAdmin and setIsAdmin.
     */
    private boolean isAdmin;
    private String name;
    /**
     * Every other field is a plain String with no format check. Any of them may be null.
     */
    private String username;
    private String gender;
    private String phone;
    private String email;
    private String avatar;
    /**
     * The birthday is stored and returned as the same Date object, not a copy.
     */
    private Date birthday;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }
}
