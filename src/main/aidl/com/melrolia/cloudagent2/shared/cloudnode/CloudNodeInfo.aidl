package com.melrolia.cloudagent2.shared.cloudnode;

parcelable CloudNodeInfo;
