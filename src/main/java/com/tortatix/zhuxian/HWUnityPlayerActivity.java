package com.tortatix.zhuxian;

public class HWUnityPlayerActivity extends com.unity3d.player.UnityPlayerActivity {}
