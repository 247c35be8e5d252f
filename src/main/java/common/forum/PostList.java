/*
 * Jackson binds the post array to list. A reply without that key leaves getList returning null, so
 * callers must check before iterating.
 */
package common.forum;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A page of forum posts, as {"list":[...]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PostList {

    private List<PostBean> list;

    public List<PostBean> getList() {
        return list;
    }

    public void setList(List<PostBean> list) {
        this.list = list;
    }
}
