// Stand-in for the Tencent open SDK's Tencent: only the type of Global.g_tencent (never created).
package com.tencent.tauth;

public class Tencent {
}
