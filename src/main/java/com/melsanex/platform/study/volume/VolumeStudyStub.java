/*
 * Declares an empty package-private class that holds no state or behavior.
 */
package com.melsanex.platform.study.volume;

class VolumeStudyStub {};
