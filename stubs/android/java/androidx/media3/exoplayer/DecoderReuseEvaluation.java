// Stand-in for androidx.media3 (ExoPlayer): passed with a new video format; nothing is decoded here.
package androidx.media3.exoplayer;

public final class DecoderReuseEvaluation { }
