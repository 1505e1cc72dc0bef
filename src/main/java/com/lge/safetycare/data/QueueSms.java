/*
 * Holds one queued SMS job: a list of recipient addresses, a list of message bodies, and the
 * subscription to send on. It hands out address-body pairs one at a time. getNextSingleSet walks
 * through every address for the first body, then every address for the next body, and keeps its
 * place in two counters until all pairs are used.
 */
package com.lge.safetycare.data;

import com.lge.safetycare.utils.MultiSimUtils;

import java.util.ArrayList;

public class QueueSms {

    private int mType;

    private ArrayList<String> mAddresses;
    private ArrayList<String> mBodies;

    private String mTitle = "";
    private String mMessage = "";

    /**
     * Index of the next address to hand out; it goes back to 0 each time the addresses for one
     * body run out.
     */
    private int mSendingAddressId = 0;

    private int mSendingBodyId = 0;
    private int mSubscription = MultiSimUtils.SUBSCRIPTION1;

    /**
     * False until setReady is called, since the constructor doesn't set it.
     */
    private boolean mReady;

    public QueueSms(final int type, final ArrayList<String> addresses 
            , final String title, final String message, final int subscription) {
        mType = type;
        mAddresses = addresses;
        mTitle = title;
        mMessage = message;
        mSendingAddressId = 0;
        mSendingBodyId = 0;
        mSubscription = subscription;
    }

    public boolean getReady() {
        return mReady;
    }

    public void setReady(final boolean ready) {
        mReady = ready;
    }

    public int getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    public ArrayList<String> getAddresses() {
        return mAddresses;
    }

    public ArrayList<String> getBodies() {
        return mBodies;
    }
    
    public void setBodies(ArrayList<String> bodies) {
        mBodies = bodies;
    }

    public int getSubscription() {
        return mSubscription;
    }

    /**
     * mBodies is null until setBodies is called, so call that first. With addresses [A, B] and
     * bodies [x, y], the calls return [A, x], [B, x], [A, y], [B, y], then null on that call and
     * every later one.
     */
    public ArrayList<String> getNextSingleSet() {
        if(mAddresses.size() <= mSendingAddressId) {
            mSendingAddressId = 0;
            mSendingBodyId++;
        }

        ArrayList<String> oneSet;
        if(mBodies.size() <= mSendingBodyId) oneSet = null;
        else {
            oneSet = new ArrayList<String>();
            oneSet.add(mAddresses.get(mSendingAddressId++));
            oneSet.add(mBodies.get(mSendingBodyId));
        }

        return oneSet;
    }
}
