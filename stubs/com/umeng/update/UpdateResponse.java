// Stand-in for the Umeng update SDK's UpdateResponse: only a type here (no newer version is known).
package com.umeng.update;

public class UpdateResponse {
}
