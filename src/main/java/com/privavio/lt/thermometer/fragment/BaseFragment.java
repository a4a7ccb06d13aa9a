package com.privavio.lt.thermometer.fragment;

import androidx.fragment.app.Fragment;

/**
 * @Description Fragment的基类
 */
public class BaseFragment extends Fragment {
}
