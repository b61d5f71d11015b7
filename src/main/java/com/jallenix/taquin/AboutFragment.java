/*
 * Declares an empty support-library fragment with no layout or behaviour.
 */
package com.jallenix.taquin;

import android.support.v4.app.Fragment;

public class AboutFragment extends Fragment{}
