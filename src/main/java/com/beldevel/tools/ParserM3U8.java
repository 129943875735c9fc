package com.beldevel.tools;

import android.util.Log;

import com.beldevel.peerclient.Stream;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParserM3U8 {

    private static final String TAG = "ParserM3U8";
    private ArrayList<Stream> streams = new ArrayList<Stream>();
    private static final String MANIFEST_PREFIX = "#EXTM3U";    //manifest
    private static final String COMPATIBILITY_PREFIX = "#EXT-X-VERSION:";   //M3U8 player compatibility version
    private static final String INFO_PREFIX = "#";
    private static final String MANIFEST_EXTENSION = ".m3u8";
    private static final String BANDWIDTH_PREFIX = "BANDWIDTH=";
    private static final String CODEC_PATTERN = "\".(.*?)\"";


    /**
     * Parse the bitrate given on M3U8 file
     *
     * @param metadata contains, separate with commas, many important infos about quality stream (bitrate, codec, compatibility...)
     * @return stream's bitrate
     */
    private String separatorBitrate(String metadata) {
        String[] separator = metadata.split(BANDWIDTH_PREFIX);
        StringBuilder bit = new StringBuilder();
        if(separator.length >= 2) {
            for (int i = 0; i < separator[1].length(); i++) {
                if (separator[1].charAt(i) != ',' && separator[1].charAt(i) != '\n') {
                    bit.append(separator[1].charAt(i));
                } else {
                    break;
                }
            }
        }
        return bit.toString();
    }

    /**
     * Parse the codec used on M3U8 file
     *
     * @param metadata contains, separate with commas, many important infos about quality stream (bitrate, codec, compatibility...)
     * @return stream's codec
     */
    private String separatorCodec(String metadata) {
        Pattern pattern = Pattern.compile(CODEC_PATTERN);
        Matcher matcher = pattern.matcher(metadata);
        String cod = "";
        while (matcher.find()) {
            cod = matcher.group();
        }
        return cod.replace("\"", "");
    }

    /**
     * Return ArrayList of parsed streams by the current M3U8
     */
    public ArrayList<Stream> getStreams() { return streams; }

    /**
     * Start parsing the separated lines,
     * if a line contains ".m3u8", extract the metadata contained in the previous line (bitrate and codec)
     *
     * @param separatedLines separated lines from the M3U8 file
     */
    public void startParsing(ArrayList<String> separatedLines) {
        Stream.Builder builder = Stream.Builder.streamBuilder();
        Log.d(TAG,"reset stream number");
        Stream.resetNumberOfStream();
        for (String line : separatedLines) {
            Log.d(TAG, line);
            if (line.contains(MANIFEST_PREFIX) || line.contains(COMPATIBILITY_PREFIX)) {
                continue;
            } else if (line.startsWith(INFO_PREFIX)) {
                builder.withBitrate(separatorBitrate(line)).withCodec(separatorCodec(line));
            } else if (line.contains(MANIFEST_EXTENSION)) {
                builder.withURL(line);
                Stream stream = builder.build();
                if (stream.isValid()) {
                    streams.add(stream);
                }
                builder = Stream.Builder.streamBuilder();
            }
        }
    }
}
