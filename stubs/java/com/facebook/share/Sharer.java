// Stand-in for the Facebook SDK's Sharer (sharing is not rebuilt).
package com.facebook.share;

public interface Sharer {
    final class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }
    }
}
