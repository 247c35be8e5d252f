/*
 * Wrapper so a list of ids is sent as one JSON object rather than a bare array.
 */
package com.dalbevio.beans;

import java.util.List;

/**
 * A list of outside place ids, sent as {"list":[...]}.
 */
public class ExternalIdList {

    private List<ExternalId> list;

    public List<ExternalId> getList() {
        return list;
    }

    public void setList(List<ExternalId> list) {
        this.list = list;
    }
}
