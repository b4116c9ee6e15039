package Dlya.Pal.ThreadPool;

// inner class generated to support the PalThreadPool class
