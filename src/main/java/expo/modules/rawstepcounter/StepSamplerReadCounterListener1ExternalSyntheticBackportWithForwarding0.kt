package expo.modules.rawstepcounter
