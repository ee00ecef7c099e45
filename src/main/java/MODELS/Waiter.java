/*
 * Holds a staff member's identity fields and permissions string, fixed at construction, plus three
 * mutable values: username and two flags. Username starts as an empty string and both flags start
 * false, so their getters return non-null values until a setter passes null.
 */
package MODELS;

public class Waiter {
    private String user_id, name, code, email, position, permissions;
    private String username = "";
    /**
     * These are boxed Booleans, so a setter may store null, and unboxing that value in a condition
     * would throw NullPointerException.
     */
    private Boolean is_new_code = false, is_started_shift = false;

    public Waiter(String user_id, String name, String code, String email, String position, String permissions) {
        this.user_id = user_id;
        this.name = name;
        this.code = code;
        this.email = email;
        this.position = position;
        this.permissions = permissions;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getEmail() {
        return email;
    }

    public String getPosition() {
        return position;
    }

    public String getPermissions() {
        return permissions;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Boolean getIs_new_code() {
        return is_new_code;
    }

    public void setIs_new_code(Boolean is_new_code) {
        this.is_new_code = is_new_code;
    }

    public Boolean getIs_started_shift() {
        return is_started_shift;
    }

    public void setIs_started_shift(Boolean is_started_shift) {
        this.is_started_shift = is_started_shift;
    }
}
