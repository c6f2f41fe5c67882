package com.melrolia.cloudagent2.shared;

import com.melrolia.cloudagent2.shared.cloudnode.CloudNodeInfo;

/** Lets a client choose which cloud nodes CloudService lists. */
interface ICloudNodeFilter {
    boolean contain(in CloudNodeInfo node);
}
