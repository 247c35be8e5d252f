/*
 * A forum post that Jackson data binding fills and writes through these getters and setters. JSON
 * fields with no matching property are skipped rather than making the read fail, so the server can
 * add fields without breaking this class.
 */
package common.forum;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A forum post as listed by the server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PostBean {

    /**
     * Primitive, so a post whose JSON has no guid reads as 0.
     */
    private long guid;

    private String title;

    private String content;

    private String userName;

    /**
     * How the JSON value becomes a Date is decided by the ObjectMapper that reads the post.
     */
    private Date createTime;

    public long getGuid() {
        return guid;
    }

    public void setGuid(long guid) {
        this.guid = guid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
