package com.brivonor.faceattendance

import androidx.activity.ComponentActivity

class MainActivity : ComponentActivity()
