package com.melrolia.cloudagent2.shared.feature;

parcelable ShareLinkInfo;
