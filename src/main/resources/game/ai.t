dm
