package com.misatro.android.vpn.proxy;

parcelable LWProfile;
