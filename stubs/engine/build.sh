echo no engine yet; mkdir -p $1
