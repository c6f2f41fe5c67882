package com.melrolia.cloudagent2.shared;

parcelable CloudAccountInfo;
